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
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import java.util.HashSet;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.QueryConstructor;
import java.sql.Connection;
import java.util.Properties;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import java.util.HashMap;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import java.util.Collections;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.TimeZone;
import java.util.List;
import java.util.Map;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.ds.query.DerivedColumn;
import org.json.JSONObject;
import org.json.JSONArray;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import java.util.Collection;
import java.util.Comparator;
import com.adventnet.sym.adsm.common.server.fileserver.ManageDFSNamespaceList;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import java.util.Enumeration;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import java.util.Set;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.popup.datasource.ActiveSessionDataSource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;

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

    /**
     * Counts distinct logins that have the SDPUser role and whose account status is neither
     * DEACTIVATED nor FORCEDOUT. It returns 0 if the query fails.
     */
    public static int getSDPCount() {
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

            // The join to ADMPUsersRoleMapping uses type 1, while the account, status and role
            // joins use type 2. The role and status filters apply to the type 2 joins.
            Join join =
                new Join(
                    baseTable,
                    joinTable,
                    new String[] { "LOGIN_ID" },
                    new String[] { "LOGIN_ID" },
                    1);

            Join join1 =
                new Join(
                    baseTable,
                    accountTable,
                    new String[] { "LOGIN_ID" },
                    new String[] { "LOGIN_ID" },
                    2);

            Join join2 =
                new Join(
                    accountTable,
                    accountStatusTable,
                    new String[] { "ACCOUNT_ID" },
                    new String[] { "ACCOUNT_ID" },
                    2);
            Join join3 =
                new Join(
                    accountTable,
                    authorizedRoleTable,
                    new String[] { "ACCOUNT_ID" },
                    new String[] { "ACCOUNT_ID" },
                    2);

            query.addJoin(join);
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);

            Long sdpRoleId = AuthUtil.getRoleId("SDPUser");
            Criteria criteria =
                new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), sdpRoleId, 0);

            criteria =
                criteria.and(
                    new Criteria(
                        Column.getColumn("AaaAccountStatus", "STATUS"),
                        "DEACTIVATED",
                        1));
            criteria =
                criteria.and(
                    new Criteria(
                        Column.getColumn("AaaAccountStatus", "STATUS"),
                        "FORCEDOUT",
                        1));

            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                i = ((Long) dataSet.getValue(1)).longValue();
                // The joins can return one login on several rows, for example one row per
                // authorized role, so duplicate LOGIN_IDs are dropped before counting.
                if (!count.contains(i)) count.add(i);

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting Help desk user count");
            e.printStackTrace();
        } finally {
            // The data set and connection are closed on both success and failure.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count.size();

    }

    public static boolean appendGroups(Long loginId) {
        return appendGroups(loginId,Boolean.FALSE);
    }

    public static boolean appendGroups(Long loginId, Boolean isHDTEdit) {
        boolean append = false;
        try {
            Properties hdtConfigProps = getUserConfigProps(loginId,isHDTEdit);
            // A missing APPEND_GROUPS property or a failed lookup gives false.
            append = Boolean.valueOf((String) hdtConfigProps.get("APPEND_GROUPS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return append;
    }

    /**
     * Used to get Authorized Group Type
     * If the technician has both security and distribution groups delegated,
     * or neither, then return "".
     * Otherwise return either "security" or "distribution"
     */
    public static String getAuthorizedGroupType(Long loginId, String domainName) {
        String authorizedGroupType = "";
        try {
            HashSet<Long> roleList = getRoleList(domainName, loginId);
            // A super admin has no group type limit, so "" (both types) is returned without
            // looking at the other roles.
            if (roleList.contains(CommonUtil.SUPER_ADMIN_ROLE_ID)) return authorizedGroupType;
            ArrayList authorizedGroups = new ArrayList();
            Iterator<Long> itr = roleList.iterator();
            while (itr.hasNext()) {
                Long roleId = itr.next();
                HashSet actionList = HelpDeskRoleUtil.getRoleActions(roleId);
                // A role that allows both types or neither leaves no entry. Such a role does not
                // widen a security-only or distribution-only result from the other roles.
                if (actionList.contains(DelegationUtil.SECURITY_GROUP_TYPE_ACTION_ID)
                    && !actionList.contains(DelegationUtil.DISTRIBUTION_GROUP_TYPE_ACTION_ID)) {
                    if (!authorizedGroups.contains("security")) authorizedGroups.add("security");

                } else if (
                    !actionList.contains(DelegationUtil.SECURITY_GROUP_TYPE_ACTION_ID)
                        && actionList.contains(DelegationUtil.DISTRIBUTION_GROUP_TYPE_ACTION_ID)) {
                    if (!authorizedGroups.contains("distribution")) authorizedGroups.add("distribution");
                }
            }
            if (authorizedGroups.isEmpty()) {
                authorizedGroupType = "";
            } else if (authorizedGroups.size() == 2) {
                authorizedGroupType = "";

            } else {
                authorizedGroupType = (String) authorizedGroups.get(0);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authorizedGroupType;
    }

    /**
     * Returns a map keyed by "", "security" and "distribution". Each value maps an OU DN to its
     * exclude-child flag. All three keys are always present, although a map may be empty, or may
     * be one of the maps built per role.
     */
    public static Hashtable getAuthorizedGroupTypeHash(Long loginId, String domainName) {
        Hashtable groupTypeVsOUs = new Hashtable();
        try {
            groupTypeVsOUs.put("", new HashMap());
            groupTypeVsOUs.put("security", new HashMap());
            groupTypeVsOUs.put("distribution", new HashMap());
            HashSet<Long> roleList = getRoleList(domainName, loginId);
            Iterator<Long> itr = roleList.iterator();
            while (itr.hasNext()) {
                Long roleId = itr.next();
                HashMap ouMap = getDelegatedOUList(domainName, loginId, roleId);
                String authorizedGroupType = "";
                // The super admin role keeps authorizedGroupType "", so its OUs always land in the
                // both-types map.
                if (!roleId.equals(CommonUtil.SUPER_ADMIN_ROLE_ID)) {
                    HashSet<Long> actionList = HelpDeskRoleUtil.getRoleActions(roleId);
                    if (actionList.contains(DelegationUtil.SECURITY_GROUP_TYPE_ACTION_ID)
                        && !actionList.contains(DelegationUtil.DISTRIBUTION_GROUP_TYPE_ACTION_ID)) {
                        authorizedGroupType = "security";
                    } else if (
                        !actionList.contains(DelegationUtil.SECURITY_GROUP_TYPE_ACTION_ID)
                            && actionList.contains(DelegationUtil.DISTRIBUTION_GROUP_TYPE_ACTION_ID)) {
                        authorizedGroupType = "distribution";
                    }
                }
                // A role with no delegated OUs is treated as covering the whole domain: its
                // default naming context is added with exclude-child false, so it matches every
                // object below the root.
                if (ouMap.isEmpty()) {
                    ouMap.put(
                        DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName),
                        Boolean.FALSE);
                }
                HashMap resultantOUMap = (HashMap) groupTypeVsOUs.get(authorizedGroupType);
                // The first role seen for a group type seeds the map directly; later roles merge
                // per OU, and an OU present in both keeps its exclude-child flag only if every
                // role excluded children for it.
                if (resultantOUMap.isEmpty()) {
                    groupTypeVsOUs.put(authorizedGroupType, ouMap);
                } else {
                    Iterator it = ouMap.keySet().iterator();
                    while (it.hasNext()) {
                        String ou = (String) it.next();
                        if (resultantOUMap.get(ou) != null) {
                            resultantOUMap.put(
                                ou,
                                (Boolean) resultantOUMap.get(ou) && (Boolean) ouMap.get(ou));
                        } else {
                            resultantOUMap.put(ou, (Boolean) ouMap.get(ou));
                        }
                    }

                }
            }
            HashMap bothGroupTypesOUMap = (HashMap) groupTypeVsOUs.get("");
            HashMap securityGroupTypesOUMap = (HashMap) groupTypeVsOUs.get("security");
            HashMap distributionGroupTypesOUMap = (HashMap) groupTypeVsOUs.get("distribution");

            // An OU already granted for both group types makes a security-only or
            // distribution-only entry for it redundant. The narrower entry is dropped when the
            // both-types entry also includes children, or when both entries exclude children.
            Iterator it = bothGroupTypesOUMap.keySet().iterator();
            while (it.hasNext()) {
                String ou = (String) it.next();
                boolean isExcludeChildOU = ((Boolean) bothGroupTypesOUMap.get(ou)).booleanValue();
                if (securityGroupTypesOUMap.get(ou) != null) {
                    if (!isExcludeChildOU
                        || (isExcludeChildOU && ((Boolean) securityGroupTypesOUMap.get(ou)).booleanValue())) {
                        securityGroupTypesOUMap.remove(ou);
                    }
                }
                if (distributionGroupTypesOUMap.get(ou) != null) {
                    if (!isExcludeChildOU
                        || (isExcludeChildOU && ((Boolean) distributionGroupTypesOUMap.get(ou)).booleanValue())) {
                        distributionGroupTypesOUMap.remove(ou);
                    }
                }

            }
            HashMap ous = new HashMap();
            it = securityGroupTypesOUMap.keySet().iterator();
            while (it.hasNext()) {
                String ou = (String) it.next();
                boolean isExcludeChildOU = ((Boolean) securityGroupTypesOUMap.get(ou)).booleanValue();
                // An OU held by security and by distribution with the same exclude-child flag is,
                // taken together, a grant for both types; the XOR is false only when the two flags
                // are equal. Such OUs are collected here and moved into the "" map below.
                if (distributionGroupTypesOUMap.get(ou) != null
                    && !(isExcludeChildOU ^ ((Boolean) distributionGroupTypesOUMap.get(ou)).booleanValue())) {
                    ous.put(ou, Boolean.valueOf(isExcludeChildOU));
                }
            }

            // The moves run over a separate map so that no entry is removed from
            // securityGroupTypesOUMap while it is still being iterated above.
            it = ous.keySet().iterator();
            while (it.hasNext()) {
                String ou = (String) it.next();
                securityGroupTypesOUMap.remove(ou);
                distributionGroupTypesOUMap.remove(ou);
                bothGroupTypesOUMap.put(ou, ous.get(ou));
            }
            groupTypeVsOUs.put("", bothGroupTypesOUMap);
            groupTypeVsOUs.put("security", securityGroupTypesOUMap);
            groupTypeVsOUs.put("distribution", distributionGroupTypesOUMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupTypeVsOUs;
    }

    public static HashMap<String, Criteria> getAuthorizedGroupTypeCritHash(Long loginId, String domainName) {
        HashMap<String, Criteria> grpTypeCritHash = new HashMap<String, Criteria>();
        try {
            String tableName = "ADSMGroupGeneralDetails";
            Hashtable groupTypeVsOUs = getAuthorizedGroupTypeHash(loginId, domainName);
            HashMap securityGroupTypesOUMap = (HashMap) groupTypeVsOUs.get("security");
            HashMap distributionGroupTypesOUMap = (HashMap) groupTypeVsOUs.get("distribution");

            // Criteria are built only when some OU is limited to a single group type. If every
            // delegated OU allows both types, the result is an empty map, and callers then add no
            // group type filter.
            if (!securityGroupTypesOUMap.isEmpty() || !distributionGroupTypesOUMap.isEmpty()) {

                Criteria criteria = null;

                Iterator it = groupTypeVsOUs.keySet().iterator();
                while (it.hasNext()) {
                    String groupType = (String) it.next();

                    HashMap ouMap = (HashMap) groupTypeVsOUs.get(groupType);
                    Criteria ouCrit = null;
                    Iterator it1 = ouMap.keySet().iterator();
                    while (it1.hasNext()) {
                        String ou = (String) it1.next();
                        boolean isExcludeChildOU = ((Boolean) ouMap.get(ou)).booleanValue();
                        Criteria critie = null;
                        // With exclude-child set, only objects directly in the OU match, by
                        // equality on OU_DN_NAME. Otherwise the distinguished name is matched with
                        // comparator 11 against the escaped OU DN, which also takes in objects in
                        // child OUs.
                        if (isExcludeChildOU) {
                            critie = new Criteria(Column.getColumn(tableName, "OU_DN_NAME"), ou, 0);
                        } else {
                            critie = new Criteria(
                                Column.getColumn(tableName, "DISTINGUISHED_NAME"),
                                EscapeUtil.getEscapedOuDN(ou),
                                11);

                        }
                        if (ouCrit == null) {
                            ouCrit = critie;
                        } else {
                            ouCrit = ouCrit.or(critie);
                        }
                    }
                    // ouCrit stays null when the map for this group type is empty, so callers have
                    // to allow for a null value.
                    grpTypeCritHash.put(groupType, ouCrit);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return grpTypeCritHash;

    }

    /**
     * ORs together one clause per single-type group type. In security OUs, groups matching
     * groupTypeCriteria are excluded through its negation; in distribution OUs, only groups
     * matching it are kept. It returns null when there is no such group type. groupTypeCriteria
     * must not be null once any single-type OU exists.
     */
    public static Criteria getExcludeGroupCritBasedOnGroupType(Long loginId, String domainName,Criteria groupTypeCriteria) {
        Criteria criteria = null;
        try {
            
            HashMap<String,Criteria> groupTypeCritHash = getAuthorizedGroupTypeCritHash(loginId, domainName);
            Iterator it = groupTypeCritHash.keySet().iterator();
            while(it.hasNext()) {
                String groupType = (String) it.next();
                // OUs that allow both group types need no group type clause.
                if(groupType.equalsIgnoreCase("")) {
                    continue;
                }
                Criteria ouCrit = groupTypeCritHash.get(groupType);
                Criteria grpTypeCrit = null;
                if(ouCrit != null) {
                    if(groupType.equalsIgnoreCase("security")) {
                        grpTypeCrit = groupTypeCriteria.negate().and(ouCrit);
                    } else if(groupType.equalsIgnoreCase("distribution")) {
                        grpTypeCrit = groupTypeCriteria.and(ouCrit);
                    }
                }
                // grpTypeCrit can still be null when ouCrit was null. In that case it becomes the
                // first criteria or is passed to or().
                if(criteria == null) {
                    criteria = grpTypeCrit;
                } else {
                    criteria = criteria.or(grpTypeCrit);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return criteria;
        
    }

    public static ArrayList getDelegatedGroupList(
        String domainName,
        Long loginId,
        String objectClass,
        String includeType) {
        ArrayList delegatedGroupList = new ArrayList();
        try {
            // The free and standard editions have no delegation, so an empty list is returned
            // without querying.
            if (LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()) {
                return delegatedGroupList;
            }
            String baseTableName = "ADSMOUDetails";
            if (objectClass.equalsIgnoreCase("group")) {
                baseTableName = "ADSMGroupGeneralDetails";
            }

            String tableName = "ADMPGroupDelegation";
            Table baseTable = Table.getTable(tableName);
            Table joinTable = Table.getTable(baseTableName);

            SelectQuery query = new SelectQueryImpl(baseTable);

            Join join =
                new Join(
                    baseTable,
                    joinTable,
                    new String[] { "DISTINGUISHED_NAME" },
                    new String[] { "DISTINGUISHED_NAME" },
                    1);

            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "INCLUDE_EXCLUDE_ID"));

            Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
            crit =
                crit.and(
                    new Criteria(
                        Column.getColumn(tableName, "INCLUDE_TYPE"),
                        includeType,
                        0));
            crit =
                crit.and(
                    new Criteria(
                        Column.getColumn(tableName, "OBJECT_CLASS"),
                        objectClass,
                        0));

            crit =
                crit.and(
                    new Criteria(
                        Column.getColumn(tableName, "TYPE_OF_DATA"),
                        DelegationUtil.RESULT_DATA,
                        0));
            // Comparator 11 on the default naming context keeps only delegated DNs that lie within
            // this domain. The domain is not stored on the delegation row that is queried here.
            String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);

            crit =
                crit.and(
                    new Criteria(
                        Column.getColumn(tableName, "DISTINGUISHED_NAME"),
                        defaultNamingContext,
                        11));

            query.setCriteria(crit);

            DataObject roleObj = CommonUtil.getPersistence().get(query);
            Iterator it = roleObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                delegatedGroupList.add(r.get("DISTINGUISHED_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delegatedGroupList;

    }

    public static Hashtable getDelegatedGroupListName(
        Long[] loginIds,
        String objectClass,
        String includeType) {
        // With isHDTEdit false the direct-users list is not read, so an empty list is enough here.
        return getDelegatedGroupListName(loginIds, objectClass, includeType, Boolean.valueOf(false),new ArrayList());
    }

    public static Hashtable getDelegatedGroupListName(
        Long[] loginIds,
        String objectClass,
        String includeType,
        Boolean isHDTEdit) {
        return getDelegatedGroupListName(loginIds, objectClass, includeType, isHDTEdit,TechnicianDataHandler.getDirectUsers());
    }

    /**
     * Builds a table of loginId to a table of domain to a comma-separated list of OU paths. Login
     * IDs with no matching rows have no entry.
     */
    public static Hashtable getDelegatedGroupListName(
        Long[] loginIds,
        String objectClass,
        String includeType,
        Boolean isHDTEdit,ArrayList directUsersList) {
        Connection connection = null;
        DataSet dataSet = null;
        Hashtable loginIdVsDomainGroups = new Hashtable();
        try {
            if (LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()) {
                return loginIdVsDomainGroups;
            }
            String baseTableName = "ADSMOUDetails";
            if (objectClass.equalsIgnoreCase("group")) {
                baseTableName = "ADSMGroupGeneralDetails";
            }

            String tableName = "ADMPGroupDelegation";
            Table baseTable = Table.getTable(tableName);
            Table joinTable = Table.getTable(baseTableName);

            SelectQuery query = new SelectQueryImpl(baseTable);

            Join join =
                new Join(
                    baseTable,
                    joinTable,
                    new String[] { "DISTINGUISHED_NAME" },
                    new String[] { "DISTINGUISHED_NAME" },
                    1);

            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(null, "*"));

            Criteria crit =
                new Criteria(
                    Column.getColumn(tableName, "INCLUDE_TYPE"),
                    includeType,
                    0);
            crit =
                crit.and(
                    new Criteria(
                        Column.getColumn(tableName, "OBJECT_CLASS"),
                        objectClass,
                        0));
            
            // Direct users are matched on their USER_DATA rows and the others on their RESULT_DATA
            // rows. An empty array on either side is still passed to the IN comparator.
            if(isHDTEdit) {  // on edit, direct users are matched on their user data and the others on their result data
                ArrayList<Long> selectedDirectUserArrayList = new ArrayList<Long>();
                ArrayList<Long> selectedInDirectUserArrayList = new ArrayList<Long>();
                for(Long id:loginIds) {
                    if( directUsersList.contains(id)) {
                        selectedDirectUserArrayList.add(id);
                    } else {
                        selectedInDirectUserArrayList.add(id);
                    }
                }
                Long[] selectedDirectUserArray = new Long[selectedDirectUserArrayList.size()];
                selectedDirectUserArray = selectedDirectUserArrayList.toArray(selectedDirectUserArray);

                Long[] selectedInDirectUserArray = new Long[selectedInDirectUserArrayList.size()];
                selectedInDirectUserArray = selectedInDirectUserArrayList.toArray(selectedInDirectUserArray);

                Criteria criteriaForDirectUsers = new Criteria(Column.getColumn(tableName, "LOGIN_ID"),selectedDirectUserArray,8);
                criteriaForDirectUsers = criteriaForDirectUsers.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"),DelegationUtil.USER_DATA,0));
                Criteria criteriaForInDirectUsers = new Criteria(Column.getColumn(tableName, "LOGIN_ID"),selectedInDirectUserArray,8);
                criteriaForInDirectUsers = criteriaForInDirectUsers.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
                crit = crit.and(criteriaForDirectUsers.or(criteriaForInDirectUsers));
            } else {        
                crit = crit.and(new Criteria(Column.getColumn(tableName, "LOGIN_ID"),loginIds,8));        
                crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
            }

            query.setCriteria(crit);
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                // Rows with no DOMAIN_NAME from the joined details table are skipped, since they
                // cannot be grouped by domain.
                if (dataSet.getValue("DOMAIN_NAME") == null) continue;

                Long loginId = (Long) dataSet.getValue("LOGIN_ID");
                String domainName = dataSet.getValue("DOMAIN_NAME").toString();

                if (loginIdVsDomainGroups.get(loginId) == null) {
                    loginIdVsDomainGroups.put(loginId, new Hashtable());
                }
                Hashtable domainVsGroups = (Hashtable) loginIdVsDomainGroups.get(loginId);

                if (domainVsGroups.get(domainName) == null) {
                    domainVsGroups.put(domainName, "");
                }
                String delegatedGroupList = (String) domainVsGroups.get(domainName);
                // Paths are joined with ", "; the separator is added only after the first path for
                // a domain.
                if (!delegatedGroupList.equals("")) {
                    delegatedGroupList = delegatedGroupList + ", ";
                }

                String domainDN = DomainUtil.getDefaultNamingContext(domainName);
                Properties prop =
                    OUUtil.getOULocationProp(
                        domainName,
                        dataSet.getValue("DISTINGUISHED_NAME").toString(),
                        domainDN);
                delegatedGroupList = delegatedGroupList + prop.getProperty("OU_PATH");
                domainVsGroups.put(domainName, delegatedGroupList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return loginIdVsDomainGroups;

    }

    public static Properties getLoginUserDetails(Long loginID) {
        Properties properties = new Properties();
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0);
            // Every AaaLogin row is loaded and the row for loginID is picked out of them in
            // memory. If no row matches, the returned Properties is empty.
            DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
            Row row = dataObject.getRow("AaaLogin", criteria);
            if (row != null) {
                properties.setProperty("LOGIN_NAME", row.get("NAME").toString());
                properties.setProperty("LOGIN_DOMAIN_NAME", row.get("DOMAINNAME").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    public static HashMap<Long, String> getLoginIDsvsDomainNames() {
        HashMap<Long, String> loginIDsvsDomainNames = new HashMap<>();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Iterator ite = dataObject.getRows("AaaLogin");
                while (ite.hasNext()) {
                    Row row = (Row) ite.next();
                    loginIDsvsDomainNames.put((Long) row.get("LOGIN_ID"), (String) row.get("DOMAINNAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginIDsvsDomainNames;
    }

    public static Criteria getOUCriteria(Long loginId, String domainName) {
        String tableName = "ADSMGroupGeneralDetails";
        String columnName = "DISTINGUISHED_NAME";
        return getOUCriteria(loginId, domainName, tableName, columnName);
    }

    public static Criteria getOUCriteria(Long loginId, String domainName, String tableName) {
        String columnName = "DISTINGUISHED_NAME";
        return getOUCriteria(loginId, domainName, tableName, columnName);
    }

    public static Criteria getOUCriteria(Long loginId, String domainName, String tableName, String columnName) {
        return getOUCriteria(loginId, domainName, tableName, columnName, null, new HashMap());
    }

    public static Criteria getOUCriteria(Long loginId, String domainName, String tableName, String columnName,
            ArrayList authOUList, HashMap ouAndExcludeMap) {
        return getOUCriteria(loginId, domainName, tableName, columnName, authOUList, ouAndExcludeMap, true);
    }

    /**
     * Builds the row filter for what a login may see in a domain. Included groups/OUs (operator
     * 11) are ORed with the delegated OU criteria, the result is ANDed with the negation of every
     * excluded DN, and on tables whose name does not end in "_SIDS" a group-type filter is ANDed
     * on last. Returns null when nothing restricts the login, so callers must handle a null
     * criteria.
     */
    public static Criteria getOUCriteria(Long loginId, String domainName, String tableName, String columnName,
            ArrayList authOUList, HashMap ouAndExcludeMap, boolean escape) {
        Criteria crit = null;
        ArrayList ouList = null;

        ArrayList groupIncludeList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
        groupIncludeList.addAll(getDelegatedGroupList(domainName, loginId, "group", "INCLUDE"));

        ArrayList groupExcludeList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
        groupExcludeList.addAll(getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE"));

        if (authOUList != null) {
            ouList = authOUList;
        } else {
            ouList = DirectoryObjectUtil.getParentOUs(getOUList(domainName, loginId));
        }

        boolean IsIncludedGroupListEmpty = true;

        boolean appendGroups = appendGroups(loginId);

        if (groupIncludeList != null && !groupIncludeList.isEmpty()) {
            groupIncludeList = EscapeUtil.getEscapedOUDNList(groupIncludeList);
            IsIncludedGroupListEmpty = false;

            // With appendGroups on and no delegated OUs, the included groups are dropped entirely;
            // the result then rests only on exclusions and group type.
            if (appendGroups && (ouList == null || ouList.isEmpty())) {
                groupIncludeList = null;
            }

            // Without appendGroups, an include list replaces the delegated OUs: the OU list is
            // emptied so only the included groups define scope.
            if (!appendGroups) {
                ouList = new ArrayList<>();
            }
        }

        if (groupIncludeList != null && !groupIncludeList.isEmpty()) {
            for (int i = 0; i < groupIncludeList.size(); i++) {
                String ouDN = (String) groupIncludeList.get(i);

                Criteria crite = new Criteria(Column.getColumn(tableName, columnName), ouDN, 11);

                if (i == 0) {
                    crit = crite;
                } else {
                    crit = crit.or(crite);
                }
            }
        }

        Criteria ouCrit1 = null;

        if (ouList != null && !ouList.isEmpty()) {
            if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                ArrayList endsWithOUList = new ArrayList();
                ArrayList equalsWithOUList = new ArrayList();
                boolean isExcludeChildOu = false;
                for (int i = 0; i < ouList.size(); i++) {
                    // Every OU in ouList must have a Boolean entry in ouAndExcludeMap; a missing
                    // key unboxes null and throws NullPointerException, which this method does not
                    // catch.
                    isExcludeChildOu = (Boolean) ouAndExcludeMap.get((String) ouList.get(i));
                    // A true flag means child OUs are excluded, so that OU is matched by equality
                    // instead of by suffix.
                    if (isExcludeChildOu) {
                        equalsWithOUList.add((String) ouList.get(i));
                    } else {
                        endsWithOUList.add((String) ouList.get(i));
                    }
                }
                if (!equalsWithOUList.isEmpty()) {
                    ouCrit1 = OUUtil.getOUCriteriaWithEquals(tableName, equalsWithOUList);
                }
                if (!endsWithOUList.isEmpty()) {
                    if (ouCrit1 == null) {
                        ouCrit1 = OUUtil.getOUCriteriaWithEndsWITH(tableName, endsWithOUList, escape);
                    } else {
                        ouCrit1 = ouCrit1.or(OUUtil.getOUCriteriaWithEndsWITH(tableName, endsWithOUList, escape));
                    }
                }
            } else {
                ouCrit1 = OUUtil.getOUCriteriaWithEndsWITH(tableName, ouList, escape);
            }
            if (crit == null) {
                crit = ouCrit1;
            } else {
                crit = crit.or(ouCrit1);
            }
        }

        if (groupExcludeList != null && !groupExcludeList.isEmpty()) {
            groupExcludeList = EscapeUtil.getEscapedOUDNList(groupExcludeList);
            Criteria excludeCrit = null;

            for (int i = 0; i < groupExcludeList.size(); i++) {
                String groupDN = (String) groupExcludeList.get(i);
                if (i == 0) {
                    // Each excluded DN is matched with operator 0 or 11 (ORed), so both the
                    // excluded object and anything the 11 match covers under it are removed once
                    // negated.
                    excludeCrit = new Criteria(Column.getColumn(tableName, columnName), groupDN, 0)
                            .or(new Criteria(Column.getColumn(tableName, columnName), groupDN, 11));
                } else {
                    excludeCrit = excludeCrit.or(new Criteria(Column.getColumn(tableName, columnName), groupDN, 0)
                            .or(new Criteria(Column.getColumn(tableName, columnName), groupDN, 11)));
                }
            }

            if (excludeCrit != null) {
                Criteria excCrit = excludeCrit.negate();
                // When groups are not appended and no include list exists, the OU criteria built
                // above are replaced by the exclusion alone, so the login sees everything except
                // the excluded DNs rather than its OUs minus them.
                if ((!appendGroups && IsIncludedGroupListEmpty) || crit == null) {
                    crit = excCrit;
                } else {
                    crit = crit.and(excCrit);
                }
            }
        }

        if (!tableName.endsWith("_SIDS")) {
            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            // LOGICAL_AND masks GROUPTYPE with 2147483648 (bit 31); a group is taken as
            // security-typed when the masked value equals that bit. setType(-5) marks the function
            // result as BIGINT so the 64-bit constant compares correctly.
            Column function = Column.createFunction("LOGICAL_AND",
                    new Object[] { Column.getColumn(tableName, "GROUPTYPE"), 2147483648L });
            function.setType(-5);
            Criteria groupTypeCriteria = new Criteria(function, 2147483648L, 0);
            if (isOUDelegation) {
                Criteria criteria = null;
                // Under OU-based delegation each group-type key maps to its own OU criteria: ""
                // means all types, "security" ANDs with the bit-31 test, and any other key ANDs
                // with its negation. The per-type pieces are ORed together.
                HashMap<String, Criteria> groupTypeCritHash = getAuthorizedGroupTypeCritHash(loginId, domainName);
                Iterator it = groupTypeCritHash.keySet().iterator();
                while (it.hasNext()) {
                    String groupType = (String) it.next();
                    Criteria ouCrit = groupTypeCritHash.get(groupType);
                    Criteria grpTypeCrit = null;
                    if (ouCrit != null) {
                        if (groupType.equalsIgnoreCase(""))// all group types
                        {
                            grpTypeCrit = ouCrit;
                        } else if (groupType.equalsIgnoreCase("security")) {
                            grpTypeCrit = groupTypeCriteria.and(ouCrit);
                        } else {
                            grpTypeCrit = groupTypeCriteria.negate().and(ouCrit);
                        }
                    }
                    if (criteria == null) {
                        criteria = grpTypeCrit;
                    } else {
                        // grpTypeCrit is null when its OU criteria is null; it is passed to or()
                        // as is.
                        criteria = criteria.or(grpTypeCrit);
                    }
                }
                // If the per-type map yields nothing, crit stays unchanged, possibly null.
                if (crit == null) {
                    crit = criteria;
                } else if (criteria != null) {
                    crit = crit.and(criteria);
                }
            } else {
                String authorizedGroupType = getAuthorizedGroupType(loginId, domainName);
                // An empty group type means both security and distribution are allowed, so no type
                // filter is added; "distribution" flips the test to exclude the security bit.
                if (!authorizedGroupType.equals("")) {
                    if (authorizedGroupType.equalsIgnoreCase("distribution")) {
                        groupTypeCriteria = groupTypeCriteria.negate();
                    }
                    if (crit == null) {
                        crit = groupTypeCriteria;
                    } else {
                        crit = crit.and(groupTypeCriteria);
                    }
                }
            }
        }
        return crit;
    }

    /**
     * Lists non-deleted groups under the domain's default naming context that the login may see,
     * each as Properties with distinguishedName, name ("" when absent) and groupType ("4" when
     * absent). Any exception is printed and the partial list returned.
     */
    public static ArrayList<String> getDelegatedGroupsWithOU(Long loginId, String domainName) {
        ArrayList groupList = new ArrayList();
        String tableName = "ADSMGroupGeneralDetails";
        try {
            Criteria crit = getOUCriteria(loginId, domainName);
            String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext()
                    .get(domainName);
            if (crit != null) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), defaultNamingContext,
                        11));
            } else {
                crit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), defaultNamingContext, 11);
            }
            // IS_DELETED = 1 is ANDed here exactly as written; changing it alters which rows come
            // back.
            crit = crit
                    .and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0));

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "*"));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows(tableName);
                while (ite.hasNext()) {
                    Row row = (Row) ite.next();
                    Properties prop = new Properties();
                    prop.put("distinguishedName", row.get("DISTINGUISHED_NAME").toString());
                    prop.put("name", row.get("GROUP_NAME") != null ? row.get("GROUP_NAME").toString() : "");
                    prop.put("groupType", row.get("GROUP_TYPE") != null ? row.get("GROUP_TYPE").toString() : "4");
                    groupList.add(prop);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupList;
    }

    /**
     * Returns "EXCLUDED_GROUPOU" and "INCLUDED_GROUPOU" lists for the login. Note the opposite
     * polarity from getOUCriteria: here "security" negates the bit test because the criteria
     * selects groups to add to the excluded list.
     */
    public static Hashtable getIncludeExcludeGroupOUMap(Long loginId, String domainName) {
        Hashtable includeExcludeGroupOUMap = new Hashtable();
        try {
            ArrayList dNList1 = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
            dNList1.addAll(getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE"));

            includeExcludeGroupOUMap.put("EXCLUDED_GROUPOU", dNList1);

            ArrayList dNList2 = getOUList(domainName, loginId);
            ArrayList includedGroupOUList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
            includedGroupOUList.addAll(getDelegatedGroupList(domainName, loginId, "group", "INCLUDE"));

            boolean appendGroups = appendGroups(loginId);
            boolean IsIncludedGroupListEmpty = true;
            if (includedGroupOUList != null && !includedGroupOUList.isEmpty()) {
                IsIncludedGroupListEmpty = false;
                // With appendGroups on, included groups are merged into the delegated OUs only
                // when OUs exist; otherwise the include list is not carried into the result.
                if (appendGroups) {
                    if (dNList2 != null && !dNList2.isEmpty()) {
                        dNList2.addAll(includedGroupOUList);
                    }
                } else {
                    dNList2 = includedGroupOUList;
                }
            }

            // No append, no include list, but some exclusions: the included list is emptied so
            // consumers treat scope as "everything minus excluded".
            if ((!appendGroups && IsIncludedGroupListEmpty) && !dNList1.isEmpty()) {
                dNList2 = new ArrayList();
            }
            includeExcludeGroupOUMap.put("INCLUDED_GROUPOU", dNList2);

            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            Column function = Column.createFunction("LOGICAL_AND",
                    new Object[] { Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"), 2147483648L });
            function.setType(-5);
            Criteria groupTypeCriteria = new Criteria(function, 2147483648L, 0);
            if (isOUDelegation) {
                Criteria criteria = getExcludeGroupCritBasedOnGroupType(loginId, domainName, groupTypeCriteria);
                if (criteria != null) {
                    fillExcludedGroupList(dNList1, dNList2, criteria);
                }
            } else {
                String authorizedGroupType = getAuthorizedGroupType(loginId, domainName);

                if (!authorizedGroupType.equals("")) {// If it is not all groups (security and distribution), use the group type criteria to exclude the other group type.
                    if (authorizedGroupType.equalsIgnoreCase("security")) {
                        groupTypeCriteria = groupTypeCriteria.negate();
                    }
                    fillExcludedGroupList(dNList1, dNList2, groupTypeCriteria);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return includeExcludeGroupOUMap;
    }

    /**
     * Exception is swallowed; the list may then hold only OU exclusions or be empty.
     */
    public static ArrayList getDelegatedExcludeGroupOUList(String domainName, Long loginId) {
        ArrayList excludeGroupOUList = new ArrayList();
        try {
            excludeGroupOUList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
            excludeGroupOUList.addAll(getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return excludeGroupOUList;
    }

    public static ArrayList getDelegatedIncludeGroupOUList(String domainName, Long loginId) {
        ArrayList includedGroupOUList = new ArrayList();
        try {
            includedGroupOUList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
            includedGroupOUList.addAll(getDelegatedGroupList(domainName, loginId, "group", "INCLUDE"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return includedGroupOUList;
    }

    /**
     * Returns the plain bit-31 "security" test, or under OU-based delegation the exclusion
     * criteria derived from it, which may be null. Unboxing a null isOUBasedDelegation throws.
     */
    public static Criteria getGroupTypeCriteria(String domainName, Long loginId, Boolean isOUBasedDelegation) {
        Column function = Column.createFunction("LOGICAL_AND",
                new Object[] { Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"), 2147483648L });
        function.setType(-5);
        Criteria groupTypeCriteria = new Criteria(function, 2147483648L, 0);
        if (isOUBasedDelegation) {
            Criteria criteria = getExcludeGroupCritBasedOnGroupType(loginId, domainName, groupTypeCriteria);
            return criteria;
        }
        return groupTypeCriteria;
    }

    /**
     * Computes every input eagerly, including appendGroups and group-type criteria, before
     * delegating.
     */
    public static Hashtable getIncludeExcludeGroupOUMap(Long loginId, String domainName, Long roleActionId, Boolean ouBasedDelegation, ADMPAuthObject authObject) {
        return getIncludeExcludeGroupOUMap(loginId, domainName, roleActionId, ouBasedDelegation, authObject, getDelegatedIncludeGroupOUList(domainName, loginId), getDelegatedExcludeGroupOUList(domainName, loginId), appendGroups(loginId), getGroupTypeCriteria(domainName, loginId, ouBasedDelegation));
    }

    /**
     * Action-scoped variant: delegated OUs come from the role action, and the map also carries
     * "DELEGATED_OUS" and "IS_APPEND_GROUPS". The lists are put into the map before
     * fillExcludedGroupList runs, so anything it adds to excludeGroupOUList appears in the
     * returned map. Null appendGroups or ouBasedDelegation unboxes and throws outside the try.
     */
    public static Hashtable getIncludeExcludeGroupOUMap(Long loginId, String domainName, Long roleActionId, Boolean ouBasedDelegation, ADMPAuthObject authObject, ArrayList includedGroupOUList, ArrayList excludeGroupOUList, Boolean appendGroups, Criteria groupTypeCriteria) {
        Hashtable includeExcludeGroupOUMap = new Hashtable();
        try {
            ArrayList dNList2 = getDelegatedOUListForAction(domainName, roleActionId, authObject);
            boolean IsIncludedGroupListEmpty = true;
            if (includedGroupOUList != null && !includedGroupOUList.isEmpty()) {
                IsIncludedGroupListEmpty = false;

            }

            if ((!appendGroups && IsIncludedGroupListEmpty) && !excludeGroupOUList.isEmpty()) {
                dNList2 = new ArrayList();
                includedGroupOUList = new ArrayList();
            }

            if (dNList2 == null) {
                dNList2 = new ArrayList();
            }

            includeExcludeGroupOUMap.put("EXCLUDED_GROUPOU", excludeGroupOUList);
            includeExcludeGroupOUMap.put("INCLUDED_GROUPOU", includedGroupOUList);
            includeExcludeGroupOUMap.put("DELEGATED_OUS", dNList2);
            includeExcludeGroupOUMap.put("IS_APPEND_GROUPS", appendGroups);

            if (ouBasedDelegation) {

                if (groupTypeCriteria != null) {
                    fillExcludedGroupList(excludeGroupOUList, dNList2, groupTypeCriteria);
                }
            } else {
                String authorizedGroupType = getAuthorizedGroupType(loginId, domainName);

                if (!authorizedGroupType.equals("")) {// If it is not all groups (security and distribution), use the group type criteria to exclude the other group type.
                    if (authorizedGroupType.equalsIgnoreCase("security")) {
                        // In the non-OU-delegation branch groupTypeCriteria must be non-null,
                        // since negate() is called on it.
                        groupTypeCriteria = groupTypeCriteria.negate();
                    }
                    fillExcludedGroupList(excludeGroupOUList, dNList2, groupTypeCriteria);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return includeExcludeGroupOUMap;
    }

    /**
     * Same as the two-argument map but keeps OUs and groups apart under "EXCLUDED_OU",
     * "EXCLUDED_GROUP", "INCLUDED_OU" and "INCLUDED_GROUP".
     */
    public static Hashtable getIncludeExcludeGroupOU(Long loginId, String domainName) {
        Hashtable includeExcludeGroupOUMap = new Hashtable();
        try {
            ArrayList excludedOUList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
            includeExcludeGroupOUMap.put("EXCLUDED_OU", excludedOUList);

            ArrayList excludedGroupList = getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE");
            includeExcludeGroupOUMap.put("EXCLUDED_GROUP", excludedGroupList);

            ArrayList delegatedOus = getOUList(domainName, loginId);
            ArrayList includedOUList = getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
            ArrayList includedGroupList = getDelegatedGroupList(domainName, loginId, "group", "INCLUDE");

            boolean appendGroups = appendGroups(loginId);
            boolean IsIncludedGroupListEmpty = true;
            if ((includedOUList != null && !includedOUList.isEmpty()) || (includedGroupList != null && !includedGroupList.isEmpty())) {
                IsIncludedGroupListEmpty = false;
                if (appendGroups) {
                    if (delegatedOus != null && !delegatedOus.isEmpty()) {
                        // Delegated OUs are merged into the included OU list, not the group list,
                        // and only when appendGroups is on.
                        includedOUList.addAll(delegatedOus);
                    }
                }
            }

            if ((!appendGroups && IsIncludedGroupListEmpty) && (!excludedGroupList.isEmpty() || !excludedOUList.isEmpty())) {
                includedOUList = new ArrayList();
                includedGroupList = new ArrayList();
            }

            includeExcludeGroupOUMap.put("INCLUDED_GROUP", includedGroupList);
            includeExcludeGroupOUMap.put("INCLUDED_OU", includedOUList);

            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));

            Column function = Column.createFunction("LOGICAL_AND",
                    new Object[] { Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"), 2147483648L });
            function.setType(-5);
            Criteria groupTypeCriteria = new Criteria(function, 2147483648L, 0);
            if (isOUDelegation) {

                Criteria criteria = getExcludeGroupCritBasedOnGroupType(loginId, domainName, groupTypeCriteria);
                if (criteria != null) {
                    // A combined copy is passed so the map's included lists stay separate;
                    // exclusions found are added to the excluded group list only.
                    ArrayList includedGroupOUList = new ArrayList();
                    includedGroupOUList.addAll(includedGroupList);
                    includedGroupOUList.addAll(includedOUList);
                    fillExcludedGroupList(excludedGroupList, includedGroupOUList, criteria);
                }
            } else {
                String authorizedGroupType = getAuthorizedGroupType(loginId, domainName);

                if (!authorizedGroupType.equals("")) {// If it is not all groups (security and distribution), use the group type criteria to exclude the other group type.
                    if (authorizedGroupType.equalsIgnoreCase("security")) {
                        groupTypeCriteria = groupTypeCriteria.negate();
                    }
                    ArrayList includedGroupOUList = new ArrayList();
                    includedGroupOUList.addAll(includedGroupList);
                    includedGroupOUList.addAll(includedOUList);
                    fillExcludedGroupList(excludedGroupList, includedGroupOUList, groupTypeCriteria);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return includeExcludeGroupOUMap;
    }

    /**
     * Treats a null or blank DN as excluded. Otherwise a DN is excluded when it ends with any
     * listed DN, compared case-insensitively, so a listed OU excludes everything beneath it. A
     * null list excludes nothing; a null entry in the list hits the catch and yields false.
     */
    public static boolean isExcludedGroup(String groupDN, ArrayList excludedGroupOUList) {
        try {
            if (groupDN == null || groupDN.trim().equals("")) {
                return true;
            } else if (excludedGroupOUList != null) {
                String dn;
                for (int k = 0; k < excludedGroupOUList.size(); k++) {
                    dn = (String) excludedGroupOUList.get(k);
                    if (groupDN.toLowerCase().endsWith(dn.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Free and standard editions never report child-OU exclusion. Otherwise any mapping row with
     * the flag set for this login and domain makes the result true.
     */
    public static Boolean isExcludeChildOuForTech(String domainName, Long loginId){

        Boolean isExcludeChildOu = false;
        Connection connection = null;
        DataSet dataSet = null;
        try{

            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()){
                Table baseTable = Table.getTable("ADMPUsersOUMapping");
                SelectQuery query = new SelectQueryImpl(baseTable);
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "OBJECT_GUID"));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), loginId, 0);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"), domainName, 0));
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "IS_EXCLUDE_CHILD_OU"), Boolean.valueOf(true), 0));
                query.setCriteria(crit);
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query,connection);
                // One matching row is enough; the selected column itself is not read.
                if(dataSet.next()){
                    isExcludeChildOu = true;
                }

            }

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Runs on every path, including the edition-skipped path, where both arguments are
            // still null.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return isExcludeChildOu;

    }

    /**
     * Unlike isAuthorizedGroup, an empty or null list denies here. Matching is a case-insensitive
     * DN suffix test, so "CN=G,OU=Sales,DC=x" matches "ou=sales,dc=x".
     */
    public static boolean isAuthorizedGroupCheck(String groupDN, ArrayList includedGroupList) {

        if(groupDN == null || groupDN.trim().equals("")){
            return false;

        }
        if(includedGroupList == null || includedGroupList.isEmpty()){
            return false;
        }
        for(int i = 0 ; i < includedGroupList.size(); i++){
            String dn = (String)includedGroupList.get(i);
            if(groupDN.toLowerCase().endsWith(dn.toLowerCase())){
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty list allows every non-blank group DN. The match is a case-insensitive suffix
     * test on the DN.
     */
    public static boolean isAuthorizedGroup(String groupDN, ArrayList includedGroupOUList ){

        if(groupDN == null || groupDN.trim().equals("")){
            return false;
        }
        if(includedGroupOUList==null||includedGroupOUList.isEmpty()){
            return true;
        }
        for(int i = 0 ; i < includedGroupOUList.size(); i++){
            String dn = (String)includedGroupOUList.get(i);
            if(groupDN.toLowerCase().endsWith(dn.toLowerCase())){
                return true;
            }
        }
        return false;

    }

    public static boolean isAuthorizedGroup(ArrayList groupIncludeList, ArrayList groupExcludeList, HashMap ouAndExcludeMapForAction,
                                            Long loginId, String groupDN ){

        return isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMapForAction, loginId, groupDN, null);

    }

    public static boolean isAuthorizedGroup(ArrayList groupIncludeList, ArrayList groupExcludeList, HashMap ouAndExcludeMapForAction,
                                            Long loginId, String groupDN, Boolean isAppendGroups ){

        boolean isAuthorized = false;
        // Exclusion always wins: a group under an excluded OU is rejected before the include list
        // or delegated OUs are consulted.
        if(!isExcludedGroup(groupDN,groupExcludeList)){
            // A match in a non-empty include list authorizes at once, before the append-groups
            // setting is looked up.
            if(!groupIncludeList.isEmpty()) {
                if(isAuthorizedGroup(groupDN, groupIncludeList)) {
                    return true;
                }
            }
            // Callers that check many groups can pass isAppendGroups to avoid a lookup per group;
            // null means look it up here.
            if(isAppendGroups == null) {
                isAppendGroups = appendGroups(loginId);
            }
            // With no include or exclude lists, or when groups are appended, the group only has to
            // sit under a delegated OU.
            if((groupExcludeList.isEmpty() && groupIncludeList.isEmpty()) || isAppendGroups){
                if(isAuthorizedObject(groupDN, ouAndExcludeMapForAction)) {
                    isAuthorized=true;
                } else {
                    isAuthorized=false;
                }
            } else if(!groupExcludeList.isEmpty() && (!isAppendGroups)){
                if(groupIncludeList.isEmpty()) {
                    if(isAuthorizedObject(groupDN, ouAndExcludeMapForAction)) {
                        isAuthorized=true;
                    } else {
                        isAuthorized=false;
                    }
                } else {
                    isAuthorized=false;
                }
            }
        } else {
            isAuthorized=false;
        }
        return isAuthorized;
    }

    /**
     * OU delegation with a real action id checks the action's delegated OUs; otherwise only the
     * login's include and exclude group lists apply.
     */
    public static boolean isAuthorizedGroup(Long loginId, String domainName, Long actionId, String objectDN, ADMPAuthObject authObject, Boolean isOUDelegation){

        boolean isAuthorized = true;
        Hashtable includeExcludeGroupOUMap = null;
        ArrayList excludeGroupOUList = new ArrayList();
        ArrayList includeGroupOUList = new ArrayList();

        // Unboxing isOUDelegation throws NullPointerException when it is null; an action id of 0
        // counts as no action.
        if(isOUDelegation && actionId!=null && actionId.longValue() != 0L){
            HashMap ouAndExcludeMap = getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
            includeExcludeGroupOUMap = getIncludeExcludeGroupOUMap(loginId, domainName, actionId, isOUDelegation, authObject);
            excludeGroupOUList = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            includeGroupOUList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
            isAuthorized = isAuthorizedGroup(includeGroupOUList, excludeGroupOUList, ouAndExcludeMap, loginId, objectDN);
        } else {
            includeExcludeGroupOUMap = getIncludeExcludeGroupOUMap(loginId, domainName);
            excludeGroupOUList = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            includeGroupOUList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
            // An empty include list passes here, because the two-argument isAuthorizedGroup treats
            // empty as allowing all.
            if(isExcludedGroup(objectDN,excludeGroupOUList) || (!isAuthorizedGroup(objectDN, includeGroupOUList))){
                isAuthorized = false;
            }
        }
        return isAuthorized;
    }

    public static boolean isAuthorizedObject(String objectDN, HashMap ouAndExcludeMap){

        return isAuthorizedObject(objectDN, ouAndExcludeMap, false);

    }

    /**
     * Each key is a delegated OU DN and its value says whether child OUs are excluded. A null map
     * denies and an empty map allows every non-blank DN.
     */
    public static boolean isAuthorizedObject(String objectDN, HashMap ouAndExcludeMap, boolean isOU){

        if(objectDN == null || objectDN.trim().equals("")){
            return false;
        }
        ArrayList ouList=null;
        if(ouAndExcludeMap!=null){
            ouList = new ArrayList(ouAndExcludeMap.keySet());
            if(ouList.isEmpty()){
                return true;
            }
            Iterator itr = ouList.iterator();
            while(itr.hasNext()){
                String dn = (String)itr.next();
                Boolean isExcludeChildOU = (Boolean)ouAndExcludeMap.get(dn);
                // if the Exclude Child OU is checked, then the user is able to get the listviews and take actions
                // for only the object which exists under that OU.
                if(isExcludeChildOU){

                    // get the OU name of the resource/computer
                    String objectOUName = objectDN;
                    // For a non-OU object the parent container is compared, so with excluded child
                    // OUs only direct children of the OU match.
                    if(!isOU){
                        objectOUName = StrUtil.getContainerDNFromDN(objectDN);
                    }
                    // The container must equal the OU exactly; objects in nested OUs are not
                    // accepted by this entry.
                    if(objectOUName.equalsIgnoreCase(dn)){
                        return true;
                    }

                }else if(objectDN.toLowerCase().endsWith(dn.toLowerCase())){
                    return true;
                }
            }
            return false;
        }
        return false;

    }

    public static boolean isAuthorizedObject(String objectDN, String domainName, Long actionId, ADMPAuthObject authObject, boolean isOU){

        HashMap excludeMapForAction = getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
        Hashtable domainVsIds = authObject.getDomainActionMap();
        // Both the action grant for the domain and the OU scope must hold.
        return (checkAuthorization(domainVsIds, domainName, actionId) && isAuthorizedObject(objectDN, excludeMapForAction, isOU));
    }

    /**
     * A domain missing from the map makes actionList null; the resulting exception is caught and
     * the result is false.
     */
    public static boolean checkAuthorization(Hashtable domainActionMap, String domainName, Long id){

        Boolean isAuthorised = false;
        try{
            HashSet actionList = (HashSet)domainActionMap.get(domainName);
            if(actionList.contains(id)){
                isAuthorised = true;
            }else{
                isAuthorised = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isAuthorised;

    }

    /**
     * A domain with no action set yields false instead of throwing.
     */
    public static Boolean isAuthorized(ADMPAuthObject authObject, String domainName, Long id){

        Boolean isAuthorized = false;
        HashSet<Long> actionList = authObject.getActionList(domainName);
        if(actionList!=null){
            isAuthorized = (actionList.contains(id));
        }
        return isAuthorized;

    }

    /**
     * Appends to excludedGroupOUList the DNs of undeleted groups that match the type criteria and,
     * if given, the included OUs. The passed Criteria object is not changed, because and() returns
     * a new one here.
     */
    public static void fillExcludedGroupList(ArrayList excludedGroupOUList, ArrayList includedGroupOUList, Criteria groupTypeCriteria){

        try{
            String tableName = "ADSMGroupGeneralDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));

            groupTypeCriteria = groupTypeCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), 1, 0));
            Criteria ouCriteria = null;

            if(includedGroupOUList != null && !includedGroupOUList.isEmpty()){

                for(int i=0; i<  includedGroupOUList.size(); i++){
                    String ouDN = (String)includedGroupOUList.get(i);
                    // Each OU matches groups whose DN compares with operator 11 to the OU DN, or
                    // equals it exactly; the per-OU tests are OR'd together.
                    Criteria crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11);
                    crite = crite.or(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 0));
                    if(i == 0){
                        ouCriteria = crite;
                    }else{
                        ouCriteria = ouCriteria.or(crite);
                    }
                }

            }

            if(ouCriteria != null) {
                groupTypeCriteria = groupTypeCriteria.and(ouCriteria);
            }

            query.setCriteria(groupTypeCriteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);

            if(!dataObj.isEmpty()){

                Iterator ite = dataObj.getRows(tableName);

                while(ite.hasNext()){
                    Row row = (Row) ite.next();
                    String groupDN =(row.get("DISTINGUISHED_NAME")).toString();
                    excludedGroupOUList.add(groupDN);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Returns null for a null or empty list, so callers must check before calling and() with the
     * result. The domainName argument is not used.
     */
    public static Criteria getOUCriteria(ArrayList ouList, String domainName){

        Criteria crit = null;
        String tableName = "ADSMGroupGeneralDetails";
        if(ouList != null && !ouList.isEmpty()){
            for( int i = 0 ; i < ouList.size() ; i++){
                String ouDN = (String)ouList.get(i);
                // Every backslash in the DN is doubled, so "a\,b" becomes "a\\,b", before it is
                // used in the query pattern.
                ouDN = ouDN.replaceAll("\\\\", "\\\\\\\\");
                Criteria crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11);
                crite = crite.or(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 0));
                if(i == 0){
                    crit = crite;
                }else {
                    crit = crit.or(crite);
                }
            }
        }
        return crit;

    }

    /**
     * Returns the delegated OU map of the given role for each domain.
     *
     * @param loginId
     * @param roleId
     * @param domainNameList
     */
    public static Hashtable getDelegatedOUListByRole(Long loginId, Long roleId, ArrayList domainNameList) {

        return getDelegatedOUListByRole(loginId, roleId, domainNameList, new HashMap());
    }

    /**
     * Returns the delegated OU map of the given role for each domain and fills the
     * escaped OU map per domain.
     *
     * @param loginId
     * @param roleId
     * @param domainNameList
     * @param domainEscapedOUMap
     */
    public static Hashtable getDelegatedOUListByRole(Long loginId, Long roleId, ArrayList domainNameList, HashMap domainEscapedOUMap) {

        // Domains with a null OU map are left out of the result.
        Hashtable domainOUMap = new Hashtable();
        try{
            Object domain;
            Iterator ite = domainNameList.iterator();
            while(ite.hasNext()) {
                domain = ite.next();
                String domainName = domain.toString();
                HashMap escapedOUMap = new HashMap();
                HashMap ouMap = getDelegatedOUList(domainName, loginId, roleId, false, escapedOUMap) ;
                if(ouMap != null) {
                    domainOUMap.put(domainName, ouMap);
                }
                // An empty OU map is recorded as the escaped entry; otherwise the escaped map is
                // recorded only if the call filled it.
                if(ouMap !=  null && ouMap.isEmpty()) {
                    domainEscapedOUMap.put(domain, ouMap);
                } else if(!escapedOUMap.isEmpty()) {
                    domainEscapedOUMap.put(domain, escapedOUMap);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return domainOUMap;
    }

    public static Hashtable getOUList(Long loginId){

        return getOUList(loginId, Boolean.valueOf(false));
    }

    /**
     * One entry per domain configured for the login; an exception stops the loop and returns
     * whatever domains were already filled.
     */
    public static Hashtable getOUList(Long loginId, Boolean isAudit)
    {
        Hashtable hash = new Hashtable();
        try {
            ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);

            for (int i = 0; i < configuredDomains.size(); i++) {
                String domainName = (String) configuredDomains.get(i);
                hash.put(domainName, getOUList(domainName, loginId, isAudit.booleanValue()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    public static Hashtable getOUListSet(Long loginId, Boolean isAudit) {

        Hashtable hash = new Hashtable();
        try {
            ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);

            for (int i = 0; i < configuredDomains.size(); i++) {
                String domainName = (String) configuredDomains.get(i);
                hash.put(domainName, getOUListSet(domainName, loginId, isAudit.booleanValue()));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    public static Hashtable getdomainVsExcludeChildOU(Long loginId, Boolean isAudit) {

        Hashtable hash = new Hashtable();
        try {
            ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);

            for (int i = 0; i < configuredDomains.size(); i++) {
                String domainName = (String) configuredDomains.get(i);
                hash.put(domainName, getdomainVsExcludeChildOU(domainName, loginId, isAudit.booleanValue()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * With OU-based delegation off, an empty sorted list is returned. If the auth object has no
     * action map, an empty list is returned too.
     */
    public static ArrayList getDelegatedOUListForAction(String domainName, Long actionId, ADMPAuthObject authObject){

        ArrayList ouList = null;
        try{
            String ouBasedDelegation = ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION");
            if(Boolean.parseBoolean(ouBasedDelegation)){

                Hashtable actionDomainOUMap = authObject.getActionDomainOUsMap();
                if(actionDomainOUMap != null && !actionDomainOUMap.isEmpty()){
                    Hashtable domainOUMap = (Hashtable)actionDomainOUMap.get(actionId);
                    // Null is returned when the action or the domain has no entry, which differs
                    // from the empty list above.
                    if(domainOUMap != null){
                        HashMap ouMap = (HashMap)domainOUMap.get(domainName);
                        if(ouMap != null){
                            ouList = new ArrayList(ouMap.keySet());
                        }
                    }
                }else{
                    return new ArrayList();
                }
            }else{
                ouList = new ArrayList();
            }
            if(ouList != null){
                // Sorting orders the OU DNs as plain strings, which is case-sensitive.
                Collections.sort(ouList);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }

    /**
     * Builds the role set for the login across all its domains, then returns the per-domain OU map
     * for actionId, or null if none is found or an error occurs.
     */
    public static Hashtable getDelegatedOUMap(Long loginId, Long actionId){

        Hashtable actionDomainOUMap =  null;
        try{
            Hashtable<Long, Hashtable<String, ArrayList<String>>> actionOusMap = new Hashtable<Long, Hashtable<String, ArrayList<String>>>();
            ArrayList<Long> roleList = new ArrayList<Long>();
            ArrayList<String> domainNameList = HDTDomainHandler.getDomainNamesList(loginId);
            Hashtable<Long, HashSet<Long>> roleVsActions = new Hashtable<Long, HashSet<Long>>();
            boolean isAdmpTechAvailable = CommonUtil.isAdmpTechAvailable();
            // The admin login always starts with one admin role: the limited role or super admin,
            // depending on the limited-feature setting.
            if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
                Long adminRoleToAdd = CommonUtil.isADMPLimitedFeatureupdated()?  DelegationUtil.ADMIN_LIMITED_ROLE_ID:  CommonUtil.SUPER_ADMIN_ROLE_ID;
                if(!roleList.contains(adminRoleToAdd)) {
                    roleList.add(adminRoleToAdd);
                }
            }
            for(String domainName : domainNameList) {
                HashSet<Long> domainRoleList = getRoleList(domainName, loginId);
                for(Long roleId : domainRoleList) {
                    if(!roleList.contains(roleId)) {
                        roleList.add(roleId);
                    }
                }
            }
            // Without the technician feature, super admin is replaced by the SDP super admin role
            // alone, dropping every other role.
            if(!isAdmpTechAvailable && roleList.contains(CommonUtil.SUPER_ADMIN_ROLE_ID)){
                roleList.clear();
                roleList.add(DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID);
            }

            // actionOusMap accumulates across roles, so the value read at the end of the loop
            // reflects every role filled so far.
            for(Long roleId : roleList){
                HashSet<Long> roleActions = HelpDeskRoleUtil.getRoleActions(roleId);
                ArrayList customReportActionList = ADMPAuthObject.getCustomReportActions(loginId);
                ArrayList riskAssessmentActionList = ADMPAuthObject.getRiskAssessmentActions();
                // Custom-report and risk-assessment actions are added only to roles that already
                // hold the parent action.
                if(roleActions.contains(32101L)){
                    if(customReportActionList != null){
                        roleActions.addAll(customReportActionList);
                    }
                }
                if(roleActions.contains(DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)){
                    if(riskAssessmentActionList != null){
                        roleActions.addAll(riskAssessmentActionList);
                    }
                }
                if(ADMPAuthObject.isO365ComplianceReportsExists(roleActions)){
                    roleActions.add(DelegationUtil.REPORT_TAB_ACTION_ID);
                }
                roleVsActions.put(roleId, roleActions);
                Hashtable<String, HashMap> domainOUMap = HelpdeskUtil.getDelegatedOUListByRole(loginId, roleId, domainNameList);
                ADMPAuthObject.fillActionAndDelegatedOUs(actionOusMap, roleActions, domainNameList, domainOUMap);
                actionDomainOUMap = actionOusMap.get(actionId);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return actionDomainOUMap;
    }

    /**
     * Returns an empty map when the auth object has no action map, but null when the action or
     * domain is missing. Callers using isAuthorizedObject see null as deny and empty as allow.
     */
    public static HashMap getDelegatedOUAndExcludeMapForAction(String domainName, Long actionId, ADMPAuthObject authObject){

        HashMap ouMap = null;
        try{
            Hashtable actionDomainOUMap = authObject.getActionDomainOUsMap();
            if(actionDomainOUMap == null){
                return new HashMap();
            }
            Hashtable domainOUMap = (Hashtable)actionDomainOUMap.get(actionId);
            if(domainOUMap != null){
                ouMap = (HashMap)domainOUMap.get(domainName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ouMap;
    }

    public static HashMap getDelegatedEscapedOUAndExcludeMapForAction(String domainName, Long actionId, ADMPAuthObject authObject){

        HashMap escapedOUMap = new HashMap();
        try{
            HashMap<Long, HashMap<String,  ArrayList<String>>> actionDomainEscapedOUMap = authObject.getActionDomainEscapedOUsMap();
            if(actionDomainEscapedOUMap == null){
                return new HashMap();
            }
            HashMap domainOUMap = actionDomainEscapedOUMap.get(actionId);
            if(domainOUMap != null){
                // Never returns null; a missing entry gives an empty map.
                escapedOUMap = (domainOUMap.get(domainName) == null) ? new HashMap() : (HashMap) domainOUMap.get(domainName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return escapedOUMap;
    }

    public static HashMap getDelegatedOUList(String domainName, Long loginId, Long roleId) {

        return getDelegatedOUList(domainName, loginId, roleId, false);
    }

    public static HashMap getDelegatedOUList(String domainName, Long loginId, Long roleId, boolean isHDTEdit) {
        return getDelegatedOUList(domainName, loginId, roleId, isHDTEdit, null);
    }

    /**
     * Returns DN to exclude-child flag for the technician's role mappings. Returns null when no
     * role row matches and an empty map when any role mapping has no result-data OU rows. When
     * escapedOUMap is non-null it gets the same entries, keyed by the escaped DN for DNs
     * containing a backslash whose children are included.
     */
    public static HashMap getDelegatedOUList(String domainName, Long loginId, Long roleId, boolean isHDTEdit, HashMap escapedOUMap)
    {
        ArrayList ouList = new ArrayList();
        HashMap ouMap = new HashMap();
        try {
            boolean isEscapedOUNeeded = escapedOUMap != null ? true : false;
            // Only editions other than free and standard apply delegation; on those editions the
            // method returns an empty map, which differs from the null returned when no role row
            // matches.
            if (!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()) {

                SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
                query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_USER_DOMAIN_ROLE_ID"));
                query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ROLE_OU_MAPPING_ID"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "ADMP_USER_OU_ID"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "OU_DISTINGUISHED_NAME"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "IS_EXCLUDE_CHILD_OU"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "ROLE_OU_MAPPING_ID"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "IS_DELETED"));

                Join join = new Join("ADMPUsersRoleMapping", "ADMPUsersOUMapping",
                    new String[]{"LOGIN_ID", "ADMP_DOMAIN_NAME", "ROLE_OU_MAPPING_ID"},
                    new String[]{"LOGIN_ID", "DOMAIN_NAME", "ROLE_OU_MAPPING_ID"}, 1);
                query.addJoin(join);

                join = new Join("ADMPUsersOUMapping", "ADSMOUDetails",
                      new String[]{"OU_DISTINGUISHED_NAME"},
                      new String[]{"DISTINGUISHED_NAME"}, 1);
                query.addJoin(join);

                Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0);
                // The role may be scoped to this domain or to all domains. The criteria are
                // combined left to right, so the login, role and data-type conditions apply to
                // both branches of this or.
                crit = crit.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), "All Domains", 0));
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0));
                // A role id of -3 is queried as role id 1; a null role id adds no role filter.
                if (roleId != null && roleId.compareTo(Long.valueOf(-3)) != 0) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), roleId, 0));
                } else if(roleId != null && roleId.compareTo(Long.valueOf(-3)) == 0) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), Long.valueOf(1), 0));
                }

                // The edit flag chooses which set of role rows to read, but the OU rows below are
                // always filtered on result data.
                if (isHDTEdit) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                }
                query.setCriteria(crit);
                DataObject roleObj = CommonUtil.getPersistence().get(query);
                // No matching role row yields null, not an empty map, so callers can tell "no
                // role" apart from "role with no OUs".
                if (roleObj.isEmpty()) {
                    return null;
                }
                Iterator it = roleObj.getRows("ADMPUsersRoleMapping");
                Iterator ouit;
                Row r, roleRow;
                Criteria c;
                Long mappingId;
                while(it.hasNext()) {
                    roleRow = (Row) it.next();
                    mappingId = (Long) roleRow.get("ROLE_OU_MAPPING_ID");
                    c = new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0);
                    c = c.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "ROLE_OU_MAPPING_ID"), mappingId, 0));
                    ouit = roleObj.getRows("ADMPUsersOUMapping", c);
                    // One role mapping without OU rows returns an empty map at once, discarding
                    // OUs gathered from earlier mappings. An empty map here stands for a role not
                    // restricted to any OU.
                    if (!ouit.hasNext()) {
                        ouMap = new HashMap();
                        return ouMap;
                    }
                    while (ouit.hasNext()) {
                        r=(Row)ouit.next();
                        String dn = (String) r.get("OU_DISTINGUISHED_NAME");
                        // "All OUs" is replaced with the domain's default naming context, so the
                        // whole domain becomes the scope. If the cache has no entry the DN is null
                        // and the row is skipped.
                        if(dn != null && dn.equalsIgnoreCase("All OUs")){
                            dn = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
                        }
                        Boolean isExcludeChildOu = (Boolean)r.get("IS_EXCLUDE_CHILD_OU");
                        if(dn != null && !dn.isEmpty())
                        {
                            Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
                            Row row = roleObj.getRow("ADSMOUDetails", criteria);
                            // An OU whose detail row has IS_DELETED other than 1 is skipped. An OU
                            // without a detail row is kept.
                            if (row != null && ((int) row.get("IS_DELETED")) != 1)
                            {
                                continue;
                            }
                            // ouList remembers DNs already seen across all mappings and is used
                            // for membership checks only.
                            if (!ouList.contains(dn)) {
                                ouMap.put(dn, isExcludeChildOu);
                                if (isEscapedOUNeeded) {
                                    // The escaped form is used only when children are included; an
                                    // OU that excludes children keeps its raw DN as the key.
                                    if (dn != null && dn.contains("\\") && !isExcludeChildOu) {
                                        escapedOUMap.put(EscapeUtil.getEscapedOuDN(dn), isExcludeChildOu);
                                    } else {
                                        escapedOUMap.put(dn, isExcludeChildOu);
                                    }
                                }
                            } else {
                                // The same OU reached through several mappings excludes children
                                // only if every mapping excludes them. For example, true and false
                                // combine to false, so the wider scope wins.
                                boolean existingIsExcludeChildOU = (boolean) ouMap.get(dn);
                                boolean newValue = isExcludeChildOu && existingIsExcludeChildOU;
                                ouMap.put(dn, newValue);
                                if (isEscapedOUNeeded) {
                                    if (dn != null && dn.contains("\\") && !newValue) {
                                        escapedOUMap.put(EscapeUtil.getEscapedOuDN(dn), newValue);
                                    } else {
                                        escapedOUMap.put(dn, newValue);
                                    }
                                }
                            }
                            ouList.add(dn);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouMap;
    }

    /**
     * Same as the three-argument form, reading result data rather than user data.
     */
    public static ArrayList getOUList(String domainName,Long loginId) {
        return getOUList(domainName, loginId, false);
    }

    /**
     * Returns one single-entry map of DN to exclude-child flag for each mapping row, sorted by DN.
     * Duplicate DNs are not merged here, unlike getDelegatedOUList.
     */
    public static ArrayList<HashMap> getOUListWithExcludeChildOUCheck(String domainName, Long loginId, boolean isHDTEdit) {
        ArrayList<HashMap> ouList = new ArrayList<HashMap>();
        try{
            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()){
                // The parsed parameter value is discarded; only the lookup itself runs.
                Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                Table baseTable = Table.getTable("ADMPUsersOUMapping");
                Table joinTable = Table.getTable("ADSMOUDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                Join join = new Join(baseTable, joinTable, new String[]{"OU_DISTINGUISHED_NAME"}, new String[]{"DISTINGUISHED_NAME"}, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));
                query.addSortColumn(new SortColumn(Column.getColumn("ADMPUsersOUMapping", "OU_DISTINGUISHED_NAME"), true));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"),loginId,0);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"),domainName,0));
                // IS_DELETED is filtered to 1 in the query, so the IS_DELETED check in the loop
                // below cannot drop a row that made it through this filter.
                crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"),1,0));

                if (isHDTEdit) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                }

                query.setCriteria(crit);
                DataObject roleObj = CommonUtil.getPersistence().get(query);
                String dn;
                Row r;
                Boolean isExcludeChildOu;
                Iterator it = roleObj.getRows("ADMPUsersOUMapping");
                while(it.hasNext()){
                    HashMap hash = new HashMap();
                    r = (Row)it.next();
                    dn = (String)r.get("OU_DISTINGUISHED_NAME");
                    isExcludeChildOu = (Boolean)r.get("IS_EXCLUDE_CHILD_OU");
                    Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
                    Row row = roleObj.getRow("ADSMOUDetails", criteria);
                    if (row != null && ((int) row.get("IS_DELETED")) != 1)
                    {
                        continue;
                    }
                    hash.put(dn,isExcludeChildOu);
                    ouList.add(hash);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }

    /**
     * Returns the DNs delegated to the login in this domain, sorted by DN. The list can hold
     * duplicates and is empty on free or standard editions.
     */
    public static ArrayList getOUList(String domainName, Long loginId, boolean isHDTEdit)
    {
        ArrayList ouList = new ArrayList();
        try{
            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()){
                Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                Table baseTable = Table.getTable("ADMPUsersOUMapping");
                Table joinTable = Table.getTable("ADSMOUDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                Join join = new Join(baseTable, joinTable, new String[]{"OU_DISTINGUISHED_NAME"}, new String[]{"DISTINGUISHED_NAME"}, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "IS_DELETED"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "ADMP_USER_OU_ID"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "OU_DISTINGUISHED_NAME"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"));
                query.addSortColumn(new SortColumn(Column.getColumn("ADMPUsersOUMapping", "OU_DISTINGUISHED_NAME"), true));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"),loginId,0);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"),domainName,0));
                crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"),1,0));

                if (isHDTEdit) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                }

                query.setCriteria(crit);
                DataObject roleObj = CommonUtil.getPersistence().get(query);
                String dn;
                Row r, r1;
                Iterator it = roleObj.getRows("ADMPUsersOUMapping");
                while(it.hasNext()){
                    r = (Row)it.next();
                    dn = (String)r.get("OU_DISTINGUISHED_NAME");
                    Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
                    Row row = roleObj.getRow("ADSMOUDetails", criteria);
                    if (row != null && ((int) row.get("IS_DELETED")) != 1)
                    {
                        continue;
                    }
                    // r1 is always the first mapping row, not the current row r, so the domain
                    // check gives the same answer on every pass.
                    r1 = roleObj.getRow("ADMPUsersOUMapping");
                    // The domain match is case-insensitive and needs both the argument and the
                    // stored domain to be non-null; otherwise nothing is added.
                    if (domainName != null && r1.get("DOMAIN_NAME") != null && domainName.equalsIgnoreCase((String) r1.get("DOMAIN_NAME"))) {
                        ouList.add(dn);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }

    //This function returns an ArrayList which contains another arraylist of Ou lists according the role_id.
  
    public static ArrayList getOUListSet(String domainName, Long loginId, boolean isHDTEdit)
    {
        ArrayList ouList = new ArrayList();
        try{
            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()){
                Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                Table baseTable = Table.getTable("ADMPUsersOUMapping");
                Table joinTable = Table.getTable("ADSMOUDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                // This join is on OBJECT_GUID rather than DN, so an OU that has been renamed still
                // finds its current details row.
                Join join = new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"),loginId,0);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"),domainName,0));
                crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"),1,0));

                if (isHDTEdit) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                }

                // A descending sort makes the first row carry the highest mapping id, which
                // becomes the loop limit. With no rows the limit stays 0 and the result is an
                // empty list.
                SortColumn sortColumn = new SortColumn("ADMPUsersOUMapping","ROLE_OU_MAPPING_ID",false);
                query.addSortColumn(sortColumn);
                query.setCriteria(crit);
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                Long limit = 0l;
                if(!dataObj.isEmpty()){
                    Row roleRow = dataObj.getFirstRow("ADMPUsersOUMapping");
                    limit = (Long)roleRow.get("ROLE_OU_MAPPING_ID");
                }
                // The sort is removed before the per-id queries because they only need the filter.
                query.removeSortColumn(sortColumn);
                Long role_ou_id = 1L;
                // One query is run per id, so the number of queries grows with the highest mapping
                // id, not with the number of rows.
                while(role_ou_id<=limit){
                    ArrayList RowOUList = new ArrayList();
                    // A new criteria object is built on each pass, so crit keeps only the base
                    // filters and ids do not pile up across passes.
                    Criteria criteria = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "ROLE_OU_MAPPING_ID"),role_ou_id,0));
                    query.setCriteria(criteria);
                    DataObject roleObj = CommonUtil.getPersistence().get(query);
                    String dn,objectGuid;
                    Row r;
                    Iterator itr = roleObj.getRows("ADMPUsersOUMapping");
                    while(itr.hasNext()){
                        r = (Row)itr.next();
                        objectGuid = (String)r.get("OBJECT_GUID");
                        Criteria c = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), objectGuid, 0);
                        Row row = roleObj.getRow("ADSMOUDetails", c);
                        if (row != null && ((int) row.get("IS_DELETED")) != 1)
                        {
                            continue;
                        }
                        // The DN comes from the details row when there is one; otherwise the
                        // stored mapping DN is used, but only for rows whose domain matches
                        // case-insensitively.
                        if(row!=null){
                            dn = (String) row.get("DISTINGUISHED_NAME");
                        }else {
                            // domainName must be non-null when a row has no details; a null domain
                            // throws here, the exception is printed, and the lists gathered so far
                            // are returned.
                            if (!domainName.equalsIgnoreCase((String) r.get("DOMAIN_NAME"))) {
                                continue;
                            }
                            dn = (String) r.get("OU_DISTINGUISHED_NAME");
                        }
                        RowOUList.add(dn);
                    }
                    role_ou_id++;
                    ouList.add(RowOUList);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }

    // Get list of Excluded OU.
    public static ArrayList getExcludedOUList(String domainName, Long loginId, boolean isHDTEdit)
    {
        ArrayList ouList = new ArrayList();
        String tableName = "ADMPUsersExcludeOUMapping";
        try {
            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()){
                Table baseTable = Table.getTable(tableName);
                SelectQuery query = new SelectQueryImpl(baseTable);
                // The query has no join to the details table, so the details lookup below finds no
                // row and every DN is kept.
                query.addSelectColumn(Column.getColumn(tableName, "*"));
                Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"),loginId,0);
                crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName,0));

                if (isHDTEdit) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                }

                // Reads the highest mapping id, as in getOUListSet; no rows gives an empty result.
                SortColumn sortColumn = new SortColumn(tableName,"ROLE_OU_MAPPING_ID",false);
                query.addSortColumn(sortColumn);
                query.setCriteria(crit);
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                Long limit = 0l;
                if(!dataObj.isEmpty()){
                    Row roleRow = dataObj.getFirstRow(tableName);
                    limit = (Long)roleRow.get("ROLE_OU_MAPPING_ID");
                }
                query.removeSortColumn(sortColumn);
                Long role_ou_id = 1L;
                while(role_ou_id<=limit){
                    ArrayList RowOUList = new ArrayList();
                    Criteria criteria = crit.and(new Criteria(Column.getColumn(tableName, "ROLE_OU_MAPPING_ID"),role_ou_id,0));
                    query.setCriteria(criteria);
                    DataObject roleObj = CommonUtil.getPersistence().get(query);
                    String dn;
                    Row r;
                    Iterator itr = roleObj.getRows(tableName);
                    while(itr.hasNext()){
                        r = (Row)itr.next();
                        dn = (String) r.get("OU_DISTINGUISHED_NAME");
                        Criteria c = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
                        Row row = roleObj.getRow("ADSMOUDetails", c);
                        if (row != null && ((int) row.get("IS_DELETED")) != 1)
                        {
                            continue;
                        }
                        RowOUList.add(dn);
                    }
                    role_ou_id++;
                    ouList.add(RowOUList);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }

	public static ArrayList getdomainVsExcludeChildOU(String domainName,Long loginId, boolean ishdtEdit) {
		ArrayList excludeOUList = new ArrayList();
		String tableName = "ADMPUsersExclChildMapping";
		try {
			// Empty list unless the license is neither free nor standard edition; no query runs
			// then.
			if (!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()) {

				Table baseTable = Table.getTable(tableName);
				SelectQuery query = new SelectQueryImpl(baseTable);
				query.addSelectColumn(Column.getColumn(tableName, "*"));

				Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
				crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
				if (ishdtEdit) {
					crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
				} else {
					crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
				}
				// Sorted descending so the first row carries the highest ROLE_OU_MAPPING_ID, which
				// becomes the loop limit.
				SortColumn sortColumn = new SortColumn(tableName, "ROLE_OU_MAPPING_ID", false);

				query.addSortColumn(sortColumn);
				query.setCriteria(crit);

				DataObject dataObj = CommonUtil.getPersistence().get(query);
				// Stays 0 when no row matches, so the loop below runs zero times and an empty list
				// is returned.
				Long limit = 0L;
				if (!dataObj.isEmpty()) {
					Row roleRow = dataObj.getFirstRow(tableName);
					limit = (Long) roleRow.get("ROLE_OU_MAPPING_ID");
				}
				// The per-id queries below need no ordering, so the sort is dropped before they
				// reuse this query.
				query.removeSortColumn(sortColumn);

				// Ids are assumed to start at 1; list index i holds the flag for mapping id i+1,
				// with false filling any gap in the ids.
				Long role_ou_id = 1L;
				// one exclude-child flag per role/OU mapping id, from 1 up to the highest id
				while (role_ou_id <= limit) {
					// Built from crit each time rather than chaining onto the previous pass, so
					// only one id is ever in the criteria.
					Criteria criteria = crit.and(new Criteria(Column.getColumn(tableName, "ROLE_OU_MAPPING_ID"), role_ou_id, 0));
					query.setCriteria(criteria);
					DataObject roleObj = CommonUtil.getPersistence().get(query);
					boolean isExcludeChildOU = false;
					if (!roleObj.isEmpty()) {
						Row r = roleObj.getFirstRow(tableName);
						// Throws if the column is null; the catch then returns the partial list
						// built so far.
						isExcludeChildOU = (Boolean) r.get("IS_EXCLUDE_CHILD_OU");
					}
					role_ou_id++;
					excludeOUList.add(isExcludeChildOU);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return excludeOUList;
	}

	  /**
	   * Maps each domain configured for the login to that domain's OU GUID list; a failure midway
	   * returns the domains done so far.
	   */
	  public static HashMap getOUGUIDList(Long loginId)
	  {
	    HashMap hash = new HashMap();
	    try {
	    	ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);
	    	for (int i =0;i<configuredDomains.size();i++)
	    	{
	    		String domainName = (String)configuredDomains.get(i);
	    		hash.put(domainName, getOUGUIDList(loginId,domainName));
	    	}
	    	
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	    }
	    return hash;
	  }

	/**
	 * Returns GUIDs of result-data OUs mapped to the login in this domain, limited to OU rows
	 * whose IS_DELETED is 1.
	 */
	public static ArrayList getOUGUIDList(Long loginId, String domainName) {
		ArrayList ouList = new ArrayList();
		try {
			Table baseTable = Table.getTable("ADMPUsersOUMapping");
			Table joinTable = Table.getTable("ADSMOUDetails");
			SelectQuery query = new SelectQueryImpl(baseTable);

			// Joined on OBJECT_GUID, unlike the OU path methods below, which join on distinguished
			// name.
			Join join = new Join(baseTable, joinTable, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));

			Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), loginId, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"), domainName, 0));

			crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), 1, 0));
			query.setCriteria(crit);

			DataObject roleObj = CommonUtil.getPersistence().get(query);
			Iterator it = roleObj.getRows("ADSMOUDetails");
			while (it.hasNext()) {
				ouList.add((String) ((Row) it.next()).get("OBJECT_GUID"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ouList;
	}

	/**
	 * Passes an empty direct-user list, though with isHDTEdit false that list is never read.
	 */
	public static Hashtable getOUList(Long[] loginIds)
	{
		return getOUList(loginIds,Boolean.valueOf(false),new ArrayList());
	}

	public static Hashtable getOUList(Long[] loginIds,Boolean isHDTEdit)
	  {
	   return getOUList(loginIds,isHDTEdit,TechnicianDataHandler.getDirectUsers());
	  }

/**
 * Maps login id to a table of domain name to a comma-and-space separated OU path string; login ids
 * with no kept OU have no entry.
 */
public static Hashtable getOUList(Long[] loginIds, Boolean isHDTEdit, ArrayList directUsersList) {
		Hashtable loginIdVsDomainOUs = new Hashtable();
		Hashtable domainVsDefaultNamingContext = new Hashtable();
		try {
			// Same license gate as above; empty table otherwise.
			if (!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()) {
				Table baseTable = Table.getTable("ADMPUsersOUMapping");
				Table joinTable = Table.getTable("ADSMOUDetails");
				SelectQuery query = new SelectQueryImpl(baseTable);

				Join join = new Join(baseTable, joinTable, new String[] { "OU_DISTINGUISHED_NAME" }, new String[] { "DISTINGUISHED_NAME" }, 1);
				query.addJoin(join);
				query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
				query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));
				// Direct users are matched on user-data rows and all others on result-data rows,
				// combined with OR into one query.
				if (isHDTEdit) {
					ArrayList<Long> selectedDirectUserArrayList = new ArrayList<Long>();
					ArrayList<Long> selectedInDirectUserArrayList = new ArrayList<Long>();
					for (Long id : loginIds) {
						if (directUsersList.contains(id)) {
							selectedDirectUserArrayList.add(id);
						} else {
							selectedInDirectUserArrayList.add(id);
						}
					}
					Long[] selectedDirectUserArray = new Long[selectedDirectUserArrayList.size()];
					selectedDirectUserArray = selectedDirectUserArrayList.toArray(selectedDirectUserArray);
					Long[] selectedInDirectUserArray = new Long[selectedInDirectUserArrayList.size()];
					selectedInDirectUserArray = selectedInDirectUserArrayList.toArray(selectedInDirectUserArray);
					// With no direct users selected the IN list is empty; how that empty array is
					// rendered is left to the query layer.
					Criteria criteria = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), selectedDirectUserArray, 8);
					criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));

					Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), selectedInDirectUserArray, 8);
					crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
					crit = crit.or(criteria);
					query.setCriteria(crit);

				} else {
					Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"), loginIds, 8);
					crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
					query.setCriteria(crit);
				}

				DataObject roleObj = CommonUtil.getPersistence().get(query);
				Iterator it = roleObj.getRows("ADMPUsersOUMapping");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long loginId = (Long) row.get("LOGIN_ID");
					String domainName = row.get("DOMAIN_NAME").toString();
					String dn = row.get("OU_DISTINGUISHED_NAME").toString();
					Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
					Row r = roleObj.getRow("ADSMOUDetails", criteria);
					// Skips OUs whose detail row exists with IS_DELETED other than 1; a mapping
					// with no detail row is still listed.
					if (r != null && (Integer) r.get("IS_DELETED") != 1) {
						continue;
					}
					// Naming context is fetched once per domain and cached for the rest of this
					// call.
					if (domainVsDefaultNamingContext.get(domainName) == null) {
						domainVsDefaultNamingContext.put(domainName, DomainUtil.getDefaultNamingContext(domainName));
					}
					String defaultNamingContext = (String) domainVsDefaultNamingContext.get(domainName);
					if (loginIdVsDomainOUs.get(loginId) == null) {
						loginIdVsDomainOUs.put(loginId, new Hashtable());
					}
					Hashtable domainVsOUs = (Hashtable) loginIdVsDomainOUs.get(loginId);
					if (domainVsOUs.get(domainName) == null) {
						domainVsOUs.put(domainName, "");
					}
					String ouList = (String) domainVsOUs.get(domainName);
					// Separator goes before every entry but the first, e.g. "A" then "A, B".
					if (!ouList.equals("")) {
						ouList = ouList + ", ";
					}
					Properties prop = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
					// Without an OU path the root domain name from the DN is shown, or the raw DN
					// if that is null too.
					if (prop.getProperty("OU_PATH") == null) {

						String rootDomainName = DomainUtil.getDomainName(dn);
						if (rootDomainName != null) {
							ouList = ouList + rootDomainName;
						} else {
							ouList = ouList + dn;
						}
					} else {
						ouList = ouList + prop.getProperty("OU_PATH");
					}
					domainVsOUs.put(domainName, ouList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginIdVsDomainOUs;
	}

	  /**
	   * Like getOUList, but each domain maps to a list with one comma-joined string per role/OU
	   * mapping id instead of one string per domain.
	   */
	  public static Hashtable getOUListSet(Long[] loginIds , AdventNetResourceBundle rb)
	  {
	    Hashtable loginIdVsDomainOUs = new Hashtable();
	    Hashtable domainVsDefaultNamingContext = new Hashtable();
	    try
	    {
	      // Free and standard editions get an empty table straight away.
	      if(LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()) {
	    	  return loginIdVsDomainOUs;
	      }
	      Table baseTable = Table.getTable("ADMPUsersOUMapping");
	      Table joinTable = Table.getTable("ADSMOUDetails");
	      SelectQuery query = new SelectQueryImpl(baseTable);

	      Join join = new Join(baseTable, joinTable, new String[] {"OU_DISTINGUISHED_NAME"},new String[] {"DISTINGUISHED_NAME"},1);
	      query.addJoin(join);
	      query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
	      query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));
	      SortColumn sortColumn = new SortColumn("ADMPUsersOUMapping","ROLE_OU_MAPPING_ID", false);
	      query.addSortColumn(sortColumn);
	      Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping","LOGIN_ID"),loginIds,8);
	      crit = crit.and( new Criteria(Column.getColumn("ADMPUsersOUMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
	      query.setCriteria(crit);
	      // One query for every login; per-login, per-domain and per-id rows are then filtered in
	      // memory from this result.
	      DataObject ouObj = CommonUtil.getPersistence().get(query);
	      for (Long loginId : loginIds) {
	    	  Criteria loginCriteria = new Criteria( Column.getColumn("ADMPUsersOUMapping","LOGIN_ID"),loginId,0);
	    	  // Domains come from the configured domain list, so a domain with no mapping still
	    	  // gets an entry.
	    	  ArrayList<String> domainList = HDTDomainHandler.getDomainNamesList(loginId);
	    	  Hashtable domainVsOUSet = new Hashtable();
	    	  for (String domainName : domainList) {
	    		  Criteria domainCriteria = new Criteria( Column.getColumn("ADMPUsersOUMapping","DOMAIN_NAME"),domainName,0);
	    		  domainCriteria = loginCriteria.and(domainCriteria);
	    		  SelectQuery roleQuery = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
	    		  roleQuery.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "*"));
	    		  // Descending sort makes the first row the highest mapping id, used as the loop
	    		  // limit.
	    		  roleQuery.addSortColumn(new SortColumn("ADMPUsersRoleMapping","ROLE_OU_MAPPING_ID", false));
	    		  Criteria roleCrit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"),loginId,0);
	    		  roleCrit = roleCrit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
	    		  roleCrit = roleCrit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),domainName,0));
	    		  roleQuery.setCriteria(roleCrit);
	    		  DataObject roleObj = CommonUtil.getPersistence().get(roleQuery);
	    		  Long limit = 0L;
	    		  if (!roleObj.isEmpty()) {
	    			  Row roleRow = roleObj.getRow("ADMPUsersRoleMapping");
	    			  if(roleRow!=null) {
	    				  limit = (Long)roleRow.get("ROLE_OU_MAPPING_ID");
	    			  }
	    		  }
	    		  Long role_ou_id = 1L;
	    		  ArrayList ouListSet  = new ArrayList();
	    		  // Entry i of ouListSet belongs to mapping id i+1; an id with no kept OUs shows
	    		  // the localized "all" text.
	    		  while(role_ou_id<=limit) {
	    			  Criteria mappingCriteria = new Criteria( Column.getColumn("ADMPUsersOUMapping","ROLE_OU_MAPPING_ID"),role_ou_id,0);
	    			  mappingCriteria = domainCriteria.and(mappingCriteria);
	    			  Iterator it =  ouObj.getRows("ADMPUsersOUMapping",mappingCriteria);
	    			  ArrayList<String> ouList = new ArrayList<String>();
	    			  while(it.hasNext())
	    			  {
	    				  Row row = (Row)it.next();
	    				  String dn = row.get("OU_DISTINGUISHED_NAME").toString();
	    				  Criteria criteria = new Criteria( Column.getColumn("ADSMOUDetails","DISTINGUISHED_NAME"),dn,0);
	    				  Row r = ouObj.getRow("ADSMOUDetails", criteria);
	    				  // Same deletion filter as in getOUList.
	    				  if(r!=null && (Integer)r.get("IS_DELETED")!= 1){
	    					  continue;
	    				  }
	    				  if(domainVsDefaultNamingContext.get(domainName) == null)
	    				  {
	    					  domainVsDefaultNamingContext.put(domainName, DomainUtil.getDefaultNamingContext(domainName));
	    				  }
	    				  String defaultNamingContext = (String)domainVsDefaultNamingContext.get(domainName);


	    				  Properties prop =OUUtil.getOULocationProp(domainName,dn,defaultNamingContext);
	    				  if(prop.getProperty("OU_PATH") == null){
	    					  String rootDomainName = DomainUtil.getDomainName(dn);
	    					  if(rootDomainName != null)
	    					  {
	    						  ouList.add(rootDomainName);
	    					  }
	                           else
	                           {
	                               ouList.add(dn);
	                            }
	    				  } else {
	    					  ouList.add(prop.getProperty("OU_PATH")) ;
	    				  }
	    			  }
	    			  role_ou_id++;
	    			  String ouStr = "";
	    			  if(ouList.isEmpty()){
	    				  ouStr =  rb.getString("admp.common.text.all");
	    			  }
	    			  else {
	    				  // Joined with a bare comma, e.g. ["A","B"] gives "A,B", unlike the ", "
	    				  // used in getOUList.
	    				  for(int i = 0;i<ouList.size();i++) {
	    					  ouStr+= ouList.get(i);
	    					  if(i!=ouList.size()-1) {
	    						  ouStr+= ",";
	    					  }
	    				  }
	    			  }
	    			  ouListSet.add(ouStr);
	    		  }
	    		  // No mapping ids at all still yields a single "all" entry, so every domain list
	    		  // has at least one item.
	    		  if(ouListSet.isEmpty()) {
	    			  ouListSet.add(rb.getString("admp.common.text.all"));
	    		  }
	    		  domainVsOUSet.put(domainName, ouListSet);
	    	  }
	    	  loginIdVsDomainOUs.put(loginId, domainVsOUSet);
	      }
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	    }
	    return loginIdVsDomainOUs;
	  }

  /**
   * Returns null only if an exception is thrown before the array is built; otherwise an empty
   * array when nothing matches. Duplicates are kept.
   */
  public static Long[] getRoleIdsForUser(Long loginId) {
		Long[] ids = null;
		ArrayList<Long> list = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			// Whole table is read from the cached persistence and filtered in memory by the
			// criteria above.
			DataObject obj = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria) null);
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows("ADMPUsersRoleMapping", criteria);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Long id = (Long) r.get("ADMP_ROLE_ID");
					list.add(id);
				}
			}
			ids = list.toArray(new Long[list.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}

	/**
	 * Same lookup as getRoleIdsForUser, but with duplicates removed and insertion order kept.
	 */
	public static ArrayList<Long> getHelpdeskRoleList(Long loginId) {
		ArrayList<Long> list = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			DataObject obj = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria) null);
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows("ADMPUsersRoleMapping", criteria);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Long id = (Long) r.get("ADMP_ROLE_ID");
					if (!list.contains(id)) {
						list.add(id);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	  public static HashSet<Long> getRoleList(String domainName, Long loginId)
	  {
	    return getRoleList(domainName,loginId,Boolean.valueOf(false));
	  }

	  /**
	   * Rows for the given domain or for "All Domains" both count; isAudit picks user-data rows
	   * instead of result-data rows.
	   */
	  public static HashSet<Long> getRoleList(String domainName, Long loginId ,Boolean isAudit)
	  {
	    HashSet<Long> roleList = new HashSet<Long>();
	    try
	    {
	      // OR is built first and AND applied after, so the login and type filters cover both
	      // domain values.
	      Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),domainName,0);
	      criteria = criteria.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),"All Domains",0));
	      criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"),loginId,0));
	      if(isAudit) {
	    	  criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"),DelegationUtil.USER_DATA,0));
	      }
	      else {
	    	  criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
	      }
	      DataObject obj = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria) null);
	      if(!obj.isEmpty())
	      {
	        Iterator it = obj.getRows("ADMPUsersRoleMapping",criteria);
	        while(it.hasNext())
	        {
	          Row r = (Row)it.next();
	          Long roleId = (Long)r.get("ADMP_ROLE_ID");
	          if(!roleList.contains(roleId))
	          {
	            roleList.add(roleId);
	          }
	        }
	      }
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	    }
	    return roleList;
	  }

    public static ArrayList<Long> getOURoleList(String domainName, Long loginId, Boolean isAudit) {
        ArrayList roleList = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), (Object)domainName, 0);
            criteria = criteria.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), (Object)"All Domains", 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginId, 0));
            if (isAudit.booleanValue()) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.USER_DATA, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
            }
            // Collect the role ids of each OU mapping id in turn until one has no rows
            int role_ou_id = 1;
            while (role_ou_id > 0) {
                ArrayList rowList = new ArrayList();
                Criteria crit = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ROLE_OU_MAPPING_ID"), (Object)role_ou_id, 0));
                DataObject obj = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", crit);
                if (obj.isEmpty()) {
                    return roleList;
                }
                Iterator it = obj.getRows("ADMPUsersRoleMapping");
                while (it.hasNext()) {
                    Row r = (Row)it.next();
                    rowList.add((Long)r.get("ADMP_ROLE_ID"));
                }
                roleList.add(rowList);
                ++role_ou_id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roleList;
    }

    public static Hashtable getLoginIdVsDomainCredentials(Long[] loginIds) {
        return HelpdeskUtil.getLoginIdVsDomainCredentials(loginIds, false, new ArrayList());
    }

    public static Hashtable getLoginIdVsDomainCredentials(Long[] loginIds, boolean isHDTEdit) {
        return HelpdeskUtil.getLoginIdVsDomainCredentials(loginIds, isHDTEdit, TechnicianDataHandler.getDirectUsers());
    }

    public static Hashtable getLoginIdVsDomainCredentials(Long[] loginIds, boolean isHDTEdit, ArrayList directUsersList) {
        Hashtable loginIdVsDomainCredentials = new Hashtable();
        try {
            Criteria criteria = null;
            if (isHDTEdit) {
                ArrayList<Long> selectedDirectUserArrayList = new ArrayList<Long>();
                ArrayList<Long> selectedInDirectUserArrayList = new ArrayList<Long>();
                for (Long id : loginIds) {
                    if (directUsersList.contains(id)) {
                        selectedDirectUserArrayList.add(id);
                        continue;
                    }
                    selectedInDirectUserArrayList.add(id);
                }
                Long[] selectedDirectUserArray = new Long[selectedDirectUserArrayList.size()];
                selectedDirectUserArray = selectedDirectUserArrayList.toArray(selectedDirectUserArray);
                Long[] selectedInDirectUserArray = new Long[selectedInDirectUserArrayList.size()];
                selectedInDirectUserArray = selectedInDirectUserArrayList.toArray(selectedInDirectUserArray);
                criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)selectedDirectUserArray, 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.USER_DATA, 0));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)selectedInDirectUserArray, 8);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
                criteria = criteria.or(crit);
            } else {
                criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginIds, 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
            }
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", criteria);
            if (dataObject.isEmpty()) {
                return loginIdVsDomainCredentials;
            }
            Iterator it = dataObject.getRows("ADMPUsersRoleMapping");
            while (it.hasNext()) {
                Row row = (Row)it.next();
                Long loginID = (Long)row.get("LOGIN_ID");
                Hashtable domainVsCredential = (Hashtable)loginIdVsDomainCredentials.get(loginID);
                if (domainVsCredential == null) {
                    domainVsCredential = new Hashtable<String, Object>();
                    loginIdVsDomainCredentials.put(loginID, domainVsCredential);
                }
                String domainName = (String)row.get("ADMP_DOMAIN_NAME");
                String cred = (String)row.get("USER_CREDENTIAL");
                domainVsCredential.put(domainName, cred);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting getUserCredential");
            e.printStackTrace();
        }
        return loginIdVsDomainCredentials;
    }

    public static Hashtable getDomainVsCredential(Long loginId) {
        return HelpdeskUtil.getDomainVsCredential(loginId, false);
    }

    public static Hashtable getDomainVsCredential(Long loginId, boolean isHDTEdit) {
        DataObject dataObject;
        Hashtable domainVsCredential = new Hashtable();
        ArrayList<String> configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginId, 0);
            if (isHDTEdit) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.USER_DATA, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
            }
            dataObject = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria)null);
            if (dataObject.isEmpty()) {
                return domainVsCredential;
            }
            Row row = dataObject.getRow("ADMPUsersRoleMapping", criteria);
            if (row != null) {
                if (row.get("ADMP_DOMAIN_NAME").toString().equalsIgnoreCase("All Domains")) {
                    String cred = row.get("USER_CREDENTIAL").toString();
                    for (String domainName : configuredDomains) {
                        domainVsCredential.put(domainName, cred);
                    }
                    return domainVsCredential;
                }
                for (String domainName : configuredDomains) {
                    Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), (Object)domainName, 0);
                    crit = crit.and(criteria);
                    row = dataObject.getRow("ADMPUsersRoleMapping", crit);
                    if (row == null) continue;
                    domainVsCredential.put(domainName, row.get("USER_CREDENTIAL").toString());
                }
                return domainVsCredential;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting getUserCredential");
            e.printStackTrace();
        }
        return domainVsCredential;
    }

    public static boolean checkCredentialAndAuthendicate(Long loginId, String loginName, String domainName) throws Exception {
        if (!HelpdeskUtil.isImpersonated(loginId)) {
            return ADHandler.authenticateUser(domainName, loginName, ADMPUserHandler.getUserPersonalDetails(loginId, "ADMP_SESSION_LOGIN_PWD"));
        }
        return true;
    }

    public static boolean getUserCredentialForDomain(Long loginId, String domainName) {
        return HelpdeskUtil.getUserCredentialForDomain(loginId, domainName, Boolean.FALSE);
    }

    public static boolean getUserCredentialForDomain(Long loginId, String domainName, Boolean isHDTEdit) {
        String cred;
        DataObject dataObject;
        Hashtable domainVsCredential = new Hashtable();
        ArrayList<String> configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), (Object)domainName, 0));
            if (isHDTEdit.booleanValue()) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.USER_DATA, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
            }
            dataObject = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria)null);
            if (dataObject.isEmpty()) {
                return true;
            }
            Row row = dataObject.getRow("ADMPUsersRoleMapping", criteria);
            if (row == null) {
                return true;
            }
            cred = row.get("USER_CREDENTIAL").toString();
            if (cred.equalsIgnoreCase("true")) {
                return true;
            }
            if (cred.equalsIgnoreCase("false")) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting getUserCredential");
            e.printStackTrace();
            return true;
        }
        return true;
    }

    public static boolean isImpersonated(Long loginId) {
        DataObject dataObject;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "USER_CREDENTIAL"), (Object)false, 0));
            dataObject = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", (Criteria)null);
            if (dataObject.isEmpty()) {
                return true;
            }
            Row row = dataObject.getRow("ADMPUsersRoleMapping", criteria);
            if (row != null) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting getUserCredential");
            e.printStackTrace();
            return true;
        }
        return true;
    }

    public static ArrayList<Long> getNotImpersonatedLoginIds(ArrayList<Long> loginIds) {
        ArrayList<Long> notImpersonatedLoginIds = new ArrayList<Long>();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            selectQuery.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID").distinct());
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIds.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "USER_CREDENTIAL"), (Object)false, 0));
            selectQuery.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                notImpersonatedLoginIds.add((Long)dataSet.getValue(1));
            }
        }
        catch (Exception ex) {
            logger.log(Level.FINE, "Error while checking whether isImpersonated :: " + loginIds);
            ex.printStackTrace();
            return new ArrayList<Long>();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return notImpersonatedLoginIds;
    }

    public static Properties getUserConfigProps(Long loginId) {
        return HelpdeskUtil.getUserConfigProps(loginId, Boolean.FALSE);
    }

    public static Properties getUserConfigProps(Long loginId, Boolean isHDTEdit) {
        DataObject dataObject;
        Row row;
        Properties configProps = new Properties();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object)loginId, 0);
            if (isHDTEdit.booleanValue()) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.USER_DATA, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object)DelegationUtil.RESULT_DATA, 0));
            }
            dataObject = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
            row = null;
            if (dataObject != null) {
                row = dataObject.getRow("ADMPUsersRoleMapping");
            }
            if (row == null) {
                configProps.put("CREDENTIALS", HelpdeskUtil.getDomainVsCredential(loginId, isHDTEdit.booleanValue()));
                configProps.put("APPEND_GROUPS", "false");
                return configProps;
            }
            configProps.put("CREDENTIALS", HelpdeskUtil.getDomainVsCredential(loginId, isHDTEdit.booleanValue()));
            configProps.put("APPEND_GROUPS", row.get("APPEND_GROUPS").toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting getUserCredential");
            e.printStackTrace();
        }
        return configProps;
    }

    public static String getUserDescription(Long loginId) {
        String columnValue = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), (Object)loginId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "DESCRIPTION"));
            query.setCriteria(criteria);
            query.addJoin(new Join(Table.getTable("AaaUser"), Table.getTable("AaaLogin"), new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("AaaUser");
                if (row.get("DESCRIPTION") != null) {
                    columnValue = row.get("DESCRIPTION").toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting user description");
            e.printStackTrace();
        }
        return columnValue;
    }

    public static void getValuesForAllList(Long loginId, Hashtable domainVsIds, ArrayList domainList, ArrayList totalTabList, ArrayList totalMethodsList, ArrayList totalActionList, Long[] totalids, ArrayList<Long> list) {
        for (int i = 0; i < domainList.size(); ++i) {
            Long[] ids;
            String domainName = (String)domainList.get(i);
            HashSet<Long> domainVsRoleId = HelpdeskUtil.getRoleList(domainName, loginId);
            ArrayList idList = new ArrayList();
            Iterator<Long> itr = domainVsRoleId.iterator();
            while (itr.hasNext()) {
                Long admpRoleId = itr.next();
                ArrayList<Properties> tabList = ADMPRoleHandler.getTabsForRole(admpRoleId);
                for (int k = 0; k < tabList.size(); ++k) {
                    if (totalTabList.contains(tabList.get(k))) continue;
                    totalTabList.add(tabList.get(k));
                }
                HelpdeskUtil.sortTabList(totalTabList);
                ArrayList<Hashtable> methodsList = ADMPRoleHandler.getRoleMethodDetails(admpRoleId);
                for (int k = 0; k < methodsList.size(); ++k) {
                    if (totalMethodsList.contains(methodsList.get(k))) continue;
                    totalMethodsList.add(methodsList.get(k));
                }
                ArrayList<Hashtable> actionList = new ArrayList<Hashtable>();
                ids = ADMPRoleHandler.getActions(admpRoleId, actionList);
                for (int k = 0; k < actionList.size(); ++k) {
                    if (totalActionList.contains(actionList.get(k))) continue;
                    totalActionList.add(actionList.get(k));
                }
                for (int k = 0; k < ids.length; ++k) {
                    if (!list.contains(ids[k])) {
                        list.add(ids[k]);
                    }
                    if (idList.contains(ids[k])) continue;
                    idList.add(ids[k]);
                }
            }
            domainVsIds.put(domainName, idList);
        }
        Boolean isRequester = WorkFlowUserHandler.isRequester(loginId);
        Boolean isWorkFlowTechnician = WorkFlowUserHandler.isWorkflowTechnician(null, loginId);
        if (isWorkFlowTechnician.booleanValue() || isRequester.booleanValue()) {
            Properties workflowTab = ADMPRoleHandler.getWorkFlowTabProperties();
            if (!totalTabList.contains(workflowTab)) {
                if (isRequester.booleanValue() && !isWorkFlowTechnician.booleanValue()) {
                    workflowTab.setProperty("displayName", "Requests");
                }
                totalTabList.add(workflowTab);
            }
        }
        totalids = list.toArray(new Long[list.size()]);
    }

    public static boolean isAdminUser(Long loginId) {
        HashSet<Long> list = HelpdeskUtil.getActionsForRoles(loginId);
        return list.contains(7000L);
    }

    public static void sortTabList(ArrayList totalTabList) {
        int size = totalTabList.size();
        for (int i = 0; i < size - 1; ++i) {
            for (int j = 0; j < size - (i + 1); ++j) {
                Properties prop = (Properties)totalTabList.get(j);
                Properties propNext = (Properties)totalTabList.get(j + 1);
                Long priority = Long.parseLong(prop.getProperty("priorityId"));
                Long priorityNext = Long.parseLong(propNext.getProperty("priorityId"));
                if (priority <= priorityNext) continue;
                totalTabList.set(j, propNext);
                totalTabList.set(j + 1, prop);
            }
        }
    }

    public static void validateUserPersonalDetails(Long loginId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), (Object)loginId, 0);
            DataObject obj = CommonUtil.getPersistence().get("ADMPUsersPersonal", criteria);
            if (obj.isEmpty()) {
                ADMPUserHandler.addUserPersonalRow(loginId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getHDTTimeZoneBias(Long loginId) {
        int timeZoneBias = 0;
        try {
            Hashtable tzProps = DateTimeUtil.getDateTimeFormats(loginId);
            String tzId = (String)tzProps.get("timeZone");
            TimeZone tz = TimeZone.getTimeZone(tzId);
            Long current = System.currentTimeMillis();
            timeZoneBias = tz.getRawOffset() / 60000 / 60;
            if (timeZoneBias > 0) {
                int extra = 0;
                extra = tz.getRawOffset() / 60000 % 60 <= 30 ? 0 : 1;
                timeZoneBias += extra;
            } else if (timeZoneBias < 0) {
                int extra = 0;
                extra = tz.getRawOffset() / 60000 % 60 <= -30 ? 1 : 0;
                timeZoneBias -= extra;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeZoneBias;
    }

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
                        String fullNameFromDetailsTable =  fullNameAndSamNameProp.getProperty("FULL_NAME");
                        String samNameFromDetailsTable = fullNameAndSamNameProp.getProperty("SAM_ACCOUNT_NAME");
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
            domainName = domainproperties.getProperty("DOMAIN_FLAT_NAME");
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

	public static Hashtable getFileServersList(Long loginId,String allFSMappigTable,String fsMappingTable,String columnName, String objectClass) {
		Long[] loginIds = new Long[]{loginId};
		return getFileServersList(loginIds, allFSMappigTable, fsMappingTable, columnName, false, objectClass, false);
	}

	public static Hashtable getDFSServerList(Long loginId,boolean isWorkFlowMode, boolean isSelfRequest) {
		Long[] loginIds = new Long[]{loginId};
		String objectClass;
		String allFsMappingTable;
		String fsMappingTable;
		String columnName;
		if(isWorkFlowMode)
		{
			if(isSelfRequest){
				objectClass = "Requesterpolicy";
				allFsMappingTable = "ReqPolicyAllFileServerMap";
				fsMappingTable = "ADMPReqPolicyDFSServerMap";
				columnName = "POLICY_ID";
				// A self request looks up the requester policy with the fixed id -2 instead of the
				// caller's login id.
				loginIds = new Long[]{-2L};
			}else{
				objectClass = "Requester";
				allFsMappingTable = "ADMPRequesterAllfileserverMap";
				fsMappingTable = "ADMPRequestersDFSServerMap";
				columnName = "LOGIN_ID";
			}
		}
		else {
			objectClass = "User";
			allFsMappingTable = "ADMPUserAllfileserverMap";
			fsMappingTable = "ADMPUsersDFSServerMap";
			columnName = "LOGIN_ID";
		}
		return getDFSServersList(loginIds, allFsMappingTable, fsMappingTable, columnName, false, objectClass, false, new Hashtable());
	}

	public static Hashtable getDFSServersList(Long[] loginIds,String allFSMappigTable,String dfsMappingTable,String columnName, Boolean isHDTEdit, String objectClass, Boolean isForHDTView,Hashtable fsListHash) {
		Hashtable DFSListHash = new Hashtable();
		ArrayList<Properties> fsList = new ArrayList<Properties>();
		ArrayList<Properties> allFSList = new ArrayList<Properties>();
		// When called from getFileServersList, these lists are the caller's own lists, so DFS rows
		// are added after the file server rows rather than into fresh lists.
		if(fsListHash.containsKey("fileServerList")){
			fsList = (ArrayList<Properties>)fsListHash.get("fileServerList");
		}
		if(fsListHash.containsKey("allFileServerList")){
			allFSList = (ArrayList<Properties>)fsListHash.get("allFileServerList");
		}
		// An HDT edit reads the user data mappings; every other caller reads the result data
		// mappings.
		Integer typeOfData = (isHDTEdit) ? DelegationUtil.USER_DATA : DelegationUtil.RESULT_DATA; 
		try {
			Boolean isAllSelected = getAllFileServerMapping(loginIds, allFSMappigTable, columnName, typeOfData, objectClass);
			DFSListHash.put("isAllSelected",isAllSelected);
			Criteria c = null;
			DataObject dO = ManageDFSNamespaceList.getDFSServersDataObject(null, true);
			ArrayList<String> fsGUIDList = new ArrayList<String>();
			if(!isAllSelected)
			{
				Table baseTable = Table.getTable(dfsMappingTable);
				SelectQuery query = new SelectQueryImpl(baseTable);
		        query.addSelectColumn(Column.getColumn(null, "*"));
		        Criteria crit = new Criteria(Column.getColumn(dfsMappingTable, columnName), loginIds, 8);
		        // Typewise data check ( whether to get Results data mappings or user data mappings) 
		        if(objectClass.equalsIgnoreCase("User") || objectClass.equalsIgnoreCase("Requester"))
		        	crit = crit.and(new Criteria(Column.getColumn(dfsMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
		        query.setCriteria(crit);
		        DataObject roleObj = CommonUtil.getPersistence().get(query);
		        Iterator it = roleObj.getRows(dfsMappingTable);
		        while(it.hasNext()) {
		        	  Row r = (Row)it.next();
		        	  String objGUID = (String) r.get("OBJECT_GUID");
		        	  if(!fsGUIDList.contains(objGUID)) {
		        		  fsGUIDList.add(objGUID);
		        	  }
		         }
		        c = new Criteria(Column.getColumn("ADSMDFSNamespaces", "OBJECT_GUID"), fsGUIDList.toArray(), 8);
			}
			// When every server is selected, c stays null, so all namespaces go into
			// fileServerList as well as allFileServerList.
			Iterator it = dO.getRows("ADSMDFSNamespaces", c);
			while(it.hasNext()) {
				Row r = (Row)it.next();
				Properties serverProp = new Properties();
				String objGUID = (String) r.get("OBJECT_GUID");
				String name = (String) r.get("EntryPath");
				serverProp.put("OBJECT_GUID", objGUID);
				serverProp.put("NAME", name);
				serverProp.put("isdfs", true);
				fsList.add(serverProp);
			}
			DFSListHash.put("fileServerList",fsList);
			Iterator itAll = dO.getRows("ADSMDFSNamespaces");
			while(itAll.hasNext()) {
				Row r = (Row)itAll.next();
				Properties serverProp = new Properties();
				String objGUID = (String) r.get("OBJECT_GUID");
				String name = (String) r.get("EntryPath");
				serverProp.put("OBJECT_GUID", objGUID);
				serverProp.put("NAME", name);
				serverProp.put("isdfs", true);
				allFSList.add(serverProp);
			}
			DFSListHash.put("allFileServerList",allFSList);
			// When reached from getFileServersList, this count covers file servers plus DFS
			// namespaces.
			DFSListHash.put("allFileServerCount",allFSList.size());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return DFSListHash;
	}

	public static Hashtable getFileServersList(Long[] loginIds,String allFSMappigTable,String fsMappingTable,String columnName, Boolean isHDTEdit, String objectClass, boolean isForHDTView) {
		Hashtable fsListHash = new Hashtable();
		Hashtable AllListHash = new Hashtable();
		ArrayList<Properties> fsList = new ArrayList<Properties>();
		ArrayList<Properties> allFSList = new ArrayList<Properties>();
		Integer typeOfData = (isHDTEdit) ? DelegationUtil.USER_DATA : DelegationUtil.RESULT_DATA;
		String sharesListTableName = HelpdeskUtil.getShareTableName(objectClass);
		String dfsShareTable = "ADMPUsersDFSServerMap";
		// Any other object class keeps the user DFS table.
		if (objectClass.equals("Requester")){
			dfsShareTable = "ADMPRequestersDFSServerMap";
		}else if (objectClass.equals("Group")){
			dfsShareTable = "ADMPGroupDFSServerMap";
		}else if (objectClass.equalsIgnoreCase("Requesterpolicy")){
			dfsShareTable = "ADMPReqPolicyDFSServerMap";
		}
		try {
			Boolean isAllSelected = getAllFileServerMapping(loginIds, allFSMappigTable, columnName, typeOfData, objectClass);
			fsListHash.put("isAllSelected",isAllSelected);
			Criteria c = null;
			Criteria c1 = null;
			DataObject dO = ManageFileServerList.getFileServersDataObject();
			ArrayList<String> fsGUIDList = new ArrayList<String>();
			if(!isAllSelected) {
				Table baseTable = Table.getTable(fsMappingTable);
				SelectQuery query = new SelectQueryImpl(baseTable);
		        query.addSelectColumn(Column.getColumn(null, "*"));
		        Criteria crit = new Criteria(Column.getColumn(fsMappingTable, columnName), loginIds, 8);
                if(objectClass.equalsIgnoreCase("User") || objectClass.equalsIgnoreCase("Requester"))
                crit = crit.and(new Criteria(Column.getColumn(fsMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
		        query.setCriteria(crit);
		        DataObject roleObj = CommonUtil.getPersistence().get(query);
		        Iterator it = roleObj.getRows(fsMappingTable);
		        while(it.hasNext()) {
		        	  Row r = (Row)it.next();
		        	  String objGUID = (String) r.get("OBJECT_GUID");
		        	  if(!fsGUIDList.contains(objGUID)) {
		        		  fsGUIDList.add(objGUID);
		        	  }
		         }
		        // With no mapped servers, c1 filters only by login id and, for User or Requester,
		        // by data type.
		        if(!fsGUIDList.isEmpty()){
		        	c1 = new Criteria(Column.getColumn(sharesListTableName, "OBJECT_GUID"), StrUtil.getStringArray(fsGUIDList), 8);		        	
		        }
		        if(c1 == null){
		        	c1 = new Criteria(Column.getColumn(sharesListTableName, columnName), loginIds, 8);
		        }else{
		        	c1 = c1.and(new Criteria(Column.getColumn(sharesListTableName, columnName), loginIds, 8));
		        }
		        if(objectClass.equalsIgnoreCase("User") || objectClass.equalsIgnoreCase("Requester"))
		        c1 = c1.and(new Criteria(Column.getColumn(sharesListTableName, "TYPE_OF_DATA"), typeOfData, 0));
			}
			boolean isSkipAdditionalCheck = false;
			if(!isAllSelected)
			{
				if(isHDTEdit || isForHDTView)
				{
					Table baseTable = Table.getTable(sharesListTableName);
					SelectQuery query = new SelectQueryImpl(baseTable);
					query.addSelectColumn(Column.getColumn(null, "*"));
					query.setCriteria(c1);
					DataObject shareObj = CommonUtil.getPersistence().get(query);
					Iterator shareIterator = shareObj.getRows(sharesListTableName);
					while (shareIterator.hasNext())
				    {
						Row r = (Row)shareIterator.next();
						Properties serverProp = new Properties();
						String sharePath = (String) r.get("SHARE_PATH");
						String objectGUID = (String) r.get("OBJECT_GUID");
						// A server that has share rows is dropped from fsGUIDList, so only servers
						// picked without any share are listed again below as whole servers.
						// fsGUIDList holds no duplicates, so one remove is enough.
						if(fsGUIDList.contains(objectGUID))
						{
							fsGUIDList.remove(objectGUID);
						}
						ArrayList<String> folderPathSplitted = FileServerMgmtUtil.getSplittedFolderPath(sharePath);
						// For shares, OBJECT_GUID carries the share path and SERVER_GUID the
						// server's GUID. NAME is the last folder of the path.
						serverProp.put("OBJECT_GUID", sharePath);
						serverProp.put("SERVER_GUID", (String) r.get("OBJECT_GUID"));
						String name = folderPathSplitted.get(folderPathSplitted.size()-1);
						serverProp.put("NAME", name);
						serverProp.put("isdfs", false);
						fsList.add(serverProp);
				    }
				}
				// An empty list sets the skip flag so that no query runs with a null criteria,
				// which would list every server.
				if (!fsGUIDList.isEmpty()){
					c = new Criteria(Column.getColumn("ADSMFileServers", "OBJECT_GUID"), StrUtil.getStringArray(fsGUIDList), 8);
				}
				else{
					isSkipAdditionalCheck = true;
				}
			}
			if (isAllSelected){
				Iterator itAll = dO.getRows("ADSMFileServers");
				while(itAll.hasNext()) {
					Row r = (Row)itAll.next();
					String domainName = (String)r.get("DOMAIN_NAME");
					Properties serverProp = new Properties();
					// In HDT modes OBJECT_GUID holds a UNC-style host name rather than the GUID.
					String objGUID = (isHDTEdit || isForHDTView)? (String) r.get("DNS_NAME") : (String) r.get("OBJECT_GUID");
					String name = (String) r.get("NAME");
					// If DNS_NAME is set, is not "-" and ends with the domain, it is used as is.
					// For example, DNS_NAME "fs1.corp.local" with DOMAIN_NAME "corp.local" gives
					// "\\fs1.corp.local". Otherwise it is built from NAME and DOMAIN_NAME, so
					// "fs1" and "corp.local" give the same result.
					if(isHDTEdit || isForHDTView)
					   if(objGUID != null && !objGUID.equalsIgnoreCase("-") && objGUID.toUpperCase().endsWith(domainName.toUpperCase()))
					   		objGUID ="\\\\" + objGUID;
					   else
					    	objGUID = "\\\\"+name+"."+(String) r.get("DOMAIN_NAME");
					serverProp.put("OBJECT_GUID", objGUID);
					serverProp.put("SERVER_GUID", (String) r.get("OBJECT_GUID"));
					serverProp.put("NAME", name);
					// A missing DNS name is stored as "-", the same value the check above treats
					// as no DNS name.
					if((String)r.get("DNS_NAME") == null)
						serverProp.put("DNS_NAME", "-");
					else
						serverProp.put("DNS_NAME", (String) r.get("DNS_NAME"));
					serverProp.put("isdfs", false);
					allFSList.add(serverProp);
					// With all servers selected, both lists share the same Properties objects, so
					// a change to one entry shows in both.
					fsList.add(serverProp);
				}
			}
			
			else
			{
				if(!isSkipAdditionalCheck){				
					Iterator it = dO.getRows("ADSMFileServers", c);
					while(it.hasNext()) {
						Row r = (Row)it.next();
						String domainName = (String)r.get("DOMAIN_NAME");
						Properties serverProp = new Properties();
						String objGUID = (isHDTEdit || isForHDTView)? (String) r.get("DNS_NAME") : (String) r.get("OBJECT_GUID");
						String name = (String) r.get("NAME");
						if(isHDTEdit || isForHDTView)
						   if(objGUID != null && !objGUID.equalsIgnoreCase("-") && objGUID.toUpperCase().endsWith(domainName.toUpperCase()))
						   		objGUID ="\\\\" + objGUID;
						   else
						    	objGUID = "\\\\"+name+"."+(String) r.get("DOMAIN_NAME");
						serverProp.put("OBJECT_GUID", objGUID);
						serverProp.put("SERVER_GUID", (String) r.get("OBJECT_GUID"));
						serverProp.put("NAME", name);
						if((String)r.get("DNS_NAME") == null)
							serverProp.put("DNS_NAME", "-");
						else
							serverProp.put("DNS_NAME", (String) r.get("DNS_NAME"));
						serverProp.put("isdfs", false);
						fsList.add(serverProp);
					}
				}
				// allFileServerList always holds every server, whatever the selection.
				Iterator itAll = dO.getRows("ADSMFileServers");
				while(itAll.hasNext()) {
					Row r = (Row)itAll.next();
					String domainName = (String)r.get("DOMAIN_NAME");
					Properties serverProp = new Properties();
					String objGUID = (isHDTEdit || isForHDTView)? (String) r.get("DNS_NAME") : (String) r.get("OBJECT_GUID");
					String name = (String) r.get("NAME");
					if(isHDTEdit || isForHDTView)
					   if(objGUID != null && !objGUID.equalsIgnoreCase("-") && objGUID.toUpperCase().endsWith(domainName.toUpperCase()))
					   		objGUID ="\\\\" + objGUID;
					   else
					    	objGUID = "\\\\"+name+"."+(String) r.get("DOMAIN_NAME");
					serverProp.put("OBJECT_GUID", objGUID);
					serverProp.put("SERVER_GUID", (String) r.get("OBJECT_GUID"));
					serverProp.put("NAME", name);
					if((String)r.get("DNS_NAME") == null)
						serverProp.put("DNS_NAME", "-");
					else
						serverProp.put("DNS_NAME", (String) r.get("DNS_NAME"));
					serverProp.put("isdfs", false);
					allFSList.add(serverProp);
				}
			}
			
			fsListHash.put("fileServerList",fsList);
			fsListHash.put("allFileServerList",allFSList);
			fsListHash.put("allFileServerCount",allFSList.size());
			// The returned table is the one built by getDFSServersList, which appends DFS
			// namespaces to the same fileServerList and allFileServerList built here, so callers
			// get file servers and DFS entries mixed in one list. If anything before this line
			// throws, the empty AllListHash is returned instead of fsListHash.
			AllListHash = getDFSServersList(loginIds, allFSMappigTable, dfsShareTable, columnName, isHDTEdit, objectClass, isForHDTView, fsListHash);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return AllListHash;
	}

	/**
	 * Any class other than Requester, Requesterpolicy or User, including null-free unknown values,
	 * maps to the group share table.
	 */
	public static String getShareTableName(String objectClass)
	{
	    String shareTableName = null;
	    if(objectClass.equalsIgnoreCase("Requester"))
	    	shareTableName = "ADMPRequestersShareMap";
		else if(objectClass.equalsIgnoreCase("Requesterpolicy"))
			shareTableName = "ADMPRequestersPolicyShareMap";
		else if(objectClass.equalsIgnoreCase("User"))
			shareTableName = "ADMPUsersShareMap";
		else 
			shareTableName = "ADMPGroupShareMap";
		return shareTableName;
	}

	/**
	 * Returns true if any of the given ids has an IS_ALL_SELECTED row. The data type is checked
	 * only for User. Any exception yields false, so on failure the caller lists only explicit
	 * mappings.
	 */
	public static Boolean getAllFileServerMapping(Long[] loginIds, String allFSMappigTable, String columnName, Integer typeOfData, String objectClass){
		try {
		    Table baseTable = Table.getTable(allFSMappigTable);
		    SelectQuery query = new SelectQueryImpl(baseTable);
		    query.addSelectColumn(Column.getColumn(null, "*"));
		    // The whole table is read from the cached persistence and filtered in memory, so the
		    // result follows whatever the cache holds.
		    DataObject dO = CommonUtil.getCachedPersistence().get(query);
		    Criteria crit = new Criteria(Column.getColumn(allFSMappigTable, columnName), loginIds, 8);
		    crit = crit.and(new Criteria(Column.getColumn(allFSMappigTable, "IS_ALL_SELECTED"), true, 0));
		    if(objectClass.equalsIgnoreCase("User"))
		    	crit = crit.and(new Criteria(Column.getColumn(allFSMappigTable, "TYPE_OF_DATA"), typeOfData, 0));
		    Row allMapRow = dO.getRow(allFSMappigTable, crit);
		    if(allMapRow != null) {
		    	return true;
		    }
		} catch(Exception e) {
		    e.printStackTrace();
		}
		return false;
	}

	/**
	 * Defaults to the User class and result data.
	 */
	public static Hashtable getLoginIdVsFileServerList(Long[] loginIds,String allFSMappingTable,String fsMappingTable,String dfsMappingTable,String columnName) {
		return getLoginIdVsFileServerList(loginIds, allFSMappingTable, fsMappingTable, dfsMappingTable, columnName, "User", DelegationUtil.RESULT_DATA);
	}

	public static Hashtable getLoginIdVsFileServerList(Long[] loginIds,String allFSMappingTable,String fsMappingTable,String dfsMappingTable,String columnName, String objectClass) {
		return getLoginIdVsFileServerList(loginIds, allFSMappingTable, fsMappingTable, dfsMappingTable, columnName, objectClass, DelegationUtil.RESULT_DATA);
	}

	/**
	 * No DFS table is passed here, so only the file server table is read.
	 */
	public static Hashtable getLoginIdVsFileServerList(Long[] loginIds,String allFSMappingTable,String fsMappingTable,String columnName, int typeOfData) {
		return getLoginIdVsFileServerList(loginIds, allFSMappingTable, fsMappingTable, null, columnName, "User", typeOfData);
	}

	/**
	 * Builds one Properties per login id, holding isAllSelected plus the GUID and name lists of
	 * its mapped servers.
	 */
	public static Hashtable<Long, Properties> getLoginIdVsFileServerList(Long[] loginIds,String allFSMappingTable,String fsMappingTable,String dfsMappingTable,String columnName, String objectClass, int typeOfData) {
		Hashtable<Long, Properties> loginIdVsFileServerList = new Hashtable<Long, Properties>();
		try {
			 getLoginIdvsAllFileServerMapping(loginIds, allFSMappingTable, columnName, objectClass, loginIdVsFileServerList, typeOfData);
			 DataObject dO = ManageFileServerList.getFileServersDataObject();
			 DataObject dfsDo = ManageDFSNamespaceList.getDFSServersDataObject(null, true);
			 ArrayList<String> filesServerTables = new ArrayList<String>();
			 filesServerTables.add(fsMappingTable);
			// The DFS table is optional. A null or empty name reads only fsMappingTable.
			if (dfsMappingTable != null && !dfsMappingTable.isEmpty()) {
				 filesServerTables.add(dfsMappingTable);
			}
			for (int i = 0; i < filesServerTables.size(); i++) {
				SelectQuery query = new SelectQueryImpl(Table
						.getTable(filesServerTables.get(i)));
				query.addSelectColumn(Column.getColumn(null, "*"));
				Criteria crit = new Criteria(Column.getColumn(
						filesServerTables.get(i), columnName), loginIds,
						8);
				// Only the User class filters by data type here.
				if(objectClass.equalsIgnoreCase("User"))
				crit = crit.and(new Criteria(Column.getColumn(
						filesServerTables.get(i), "TYPE_OF_DATA"), typeOfData,
						0));
				query.setCriteria(crit);
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				Iterator it = dataObj.getRows(filesServerTables.get(i));
				while (it.hasNext()) {
					Row r = (Row) it.next();
					String objGUID = (String) r.get("OBJECT_GUID");
					Long loginId = (Long) r.get(columnName);
					// Every login id found in these rows must already have an entry with
					// isAllSelected set by getLoginIdvsAllFileServerMapping.
					Properties fsProp = loginIdVsFileServerList.get(loginId);
					Boolean isAllSelected = (Boolean)fsProp.get("isAllSelected");
					// Ids with all servers selected get no explicit lists.
					if(!isAllSelected){
						ArrayList<String> fsGUIDList = (fsProp
								.get("fileServerGuidList") != null) ? (ArrayList<String>) fsProp
								.get("fileServerGuidList")
								: new ArrayList<String>();
						if (!fsGUIDList.contains(objGUID)) {
							fsGUIDList.add(objGUID);
						}
						fsProp.put("fileServerGuidList", fsGUIDList);
						String name = null;
						// Only the user and group DFS tables are resolved against namespaces,
						// using DISPLAY_NAME. Every other table, including the requester DFS map,
						// is looked up in ADSMFileServers by NAME.
						if ( filesServerTables.get(i).equalsIgnoreCase("ADMPUsersDFSServerMap") ||  filesServerTables.get(i).equalsIgnoreCase("ADMPGroupDFSServerMap"))
						{							
							Criteria cri = new Criteria(Column.getColumn(
									"ADSMDFSNamespaces", "OBJECT_GUID"),
									objGUID, 0);
							Row dfsRow = dfsDo.getRow("ADSMDFSNamespaces", cri);
							name = (String) dfsRow.get("DISPLAY_NAME");
						}
						else{
							Criteria c = new Criteria(Column.getColumn(
									"ADSMFileServers", "OBJECT_GUID"),
									objGUID, 0);
							Row fsRow = dO.getRow("ADSMFileServers", c);
							name = (String) fsRow.get("NAME");
						}
						
						
						ArrayList<String> fsNameList = (fsProp
								.get("fileServerNameList") != null) ? (ArrayList<String>) fsProp
								.get("fileServerNameList")
								: new ArrayList<String>();
						// Names are deduplicated on their own, so two servers with the same name
						// show once in the name list while both GUIDs are kept.
						if (!fsNameList.contains(name)) {
							fsNameList.add(name);
						}
						fsProp.put("fileServerNameList", fsNameList);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginIdVsFileServerList;
	}

    /**
     * Fills the caller's table with one entry per matching row, keyed by the id column. Later rows
     * for the same id replace earlier ones. The TYPE_OF_DATA filter is added only for "User".
     */
    private  static void getLoginIdvsAllFileServerMapping(Long[] loginIds,String allFSMappingTable,String columnName,String objectClass,Hashtable<Long, Properties> loginIdVsFileServerList,  int typeOfData) throws Exception{

        Table baseTable = Table.getTable(allFSMappingTable);
        SelectQuery query = new SelectQueryImpl(baseTable);
        Criteria crit = new Criteria(
                Column.getColumn(allFSMappingTable, columnName),
                loginIds, 8);

        // Non-user classes have no TYPE_OF_DATA filter, so all their rows are read.
        if(objectClass.equalsIgnoreCase("User"))
        {
            crit = crit.and(new Criteria(Column.getColumn(allFSMappingTable, "TYPE_OF_DATA"), Integer.valueOf(typeOfData), 0));
        }

        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dO = CommonUtil.getPersistence().get(query);

        Iterator it = dO.getRows(allFSMappingTable);

        while(it.hasNext())
        {
            Row r = (Row)it.next();
            Long loginId = (Long) r.get(columnName);

            Boolean isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");

            Properties fsProp = new Properties();
            fsProp.put("isAllSelected",isAllSelected);

            loginIdVsFileServerList.put(loginId, fsProp);
        }
    }

    /**
     * Returns the AaaUser FULL_NAME for the login, or an empty string when nothing matches or the
     * query fails.
     */
    public static String getLoginUserName(Long loginID) {
        String loginName = "";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("AaaUser"), Table.getTable("AaaLogin"), new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("AaaUser");
                loginName = (String)row.get("FULL_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginName;
    }

    public static Properties getHDTProp(Long loginId,AdventNetResourceBundle rb) {
        Properties hdtProp = new Properties();
        try {
            DataObject accDataObj = HelpdeskUtil.getAccountDataObject(loginId);
            Row row = accDataObj.getRow("AaaUser");
            String hdtName = (String)row.get("FULL_NAME");
            // A translation replaces the stored name only when the bundle has one for it.
            // Otherwise the raw FULL_NAME is used.
            if(rb.getString(hdtName)!=null){
                hdtName=rb.getString(hdtName);
            }
            hdtProp.put("FULL_NAME", hdtName);
        } catch(Exception e){
            e.printStackTrace();
        }
        return hdtProp;
    }

    /**
     * A single id is wrapped in an array, so the array version's built-in check uses this id.
     */
    public static Hashtable getWAADAccountDetails(Long loginId, String objectType, boolean isHDTEdit)
    {
        Long[] loginIds = {loginId};
        return getWAADAccountDetails(loginIds, objectType, isHDTEdit);
    }

    public static Hashtable getWAADAccountDetails(Long loginId)
    {
        Long[] loginIds = {loginId};
        Hashtable accVsDetails = getWAADAccountDetails(loginIds,"User", false);
        // The user's result data is fetched first, and linked AD domains are then added in place.
        // The link table is read once and filtered per account in memory.
        try
        {
            Enumeration e = accVsDetails.keys();

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADADDomainLinkDetails"));
            query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails", "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(query);

            while(e.hasMoreElements())
            {
                String iamAppAccount = (String) e.nextElement();
                Hashtable accountDetails = (Hashtable) accVsDetails.get(iamAppAccount);

                // Accounts stored early by the null-SKU path still carry WaadDomainId, so every
                // entry can be linked.
                Long waadDomainId = (Long) accountDetails.get("WaadDomainId");


                Criteria criteria = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "WAAD_DOMAIN_ID"), waadDomainId, 0);
                Iterator linkedDomainsIt = dataObj.getRows("ADSMWAADADDomainLinkDetails",criteria);

                ArrayList linkedADDomains = new ArrayList();
                while(linkedDomainsIt.hasNext()){
                    Row r=(Row)linkedDomainsIt.next();

                    linkedADDomains.add((String) r.get("AD_DOMAIN_NAME"));

                }
                accountDetails.put("LinkedADDomains", linkedADDomains);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return accVsDetails;
    }

    public static Hashtable getWAADAccountDetails(Long[] loginIds, String objectType, boolean isHDTEdit)
    {
        // An HDT edit reads the user-entered data, and anything else reads the result data. This
        // choice picks the rows every query below sees.
        Integer typeOfData = isHDTEdit ? DelegationUtil.USER_DATA : DelegationUtil.RESULT_DATA;

        String accountMappingTable = "ADMPUsersWAADAccountMapping";
        String accountDetailsMappingTable = "ADMPUsersWAADAccDetailsMapping";
        String accountLicenseMappingTable = "ADMPUsersWAADLicenseServiceMapping";

        String techUniqueColumn = "LOGIN_ID";
        boolean isGroup = false;
        // Groups use their own tables keyed by GROUP_ID and have no TYPE_OF_DATA column, so the
        // type filter is skipped for them.
        if(objectType.equalsIgnoreCase("Group"))
        {
            isGroup = true;
            accountMappingTable = "ADMPGroupWAADAccountMapping";
            accountDetailsMappingTable = "ADMPGroupWAADAccDetailsMapping";
            accountLicenseMappingTable = "ADMPGroupWAADLicenseServiceMapping";

            techUniqueColumn = "GROUP_ID";
        }


        Hashtable<String, Hashtable> accVsDetails = new Hashtable<String, Hashtable>();

        try
        {
            Criteria criteria = new Criteria(Column.getColumn(accountMappingTable, techUniqueColumn), loginIds, 8);            
            if(!isGroup)
            {
                criteria = criteria.and(new Criteria(Column.getColumn(accountMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
               
            }
            // The account and detail mappings share one DataObject. The per-account lookups below
            // filter it in memory by table name and domain, not with more queries.
            DataObject obj = CommonUtil.getPersistence().get(accountMappingTable, criteria);
           
            criteria = new Criteria(Column.getColumn(accountDetailsMappingTable, techUniqueColumn), loginIds, 8);
            if(!isGroup)
            {
                criteria = criteria.and(new Criteria(Column.getColumn(accountDetailsMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
            }
            // Detail rows use the same filters as the account rows: the requested ids plus
            // TYPE_OF_DATA for users. So edit data and result data never mix.
            obj.merge(CommonUtil.getPersistence().get(accountDetailsMappingTable, criteria));
           
            Criteria LicenseCriteria = new Criteria(Column.getColumn(accountLicenseMappingTable, techUniqueColumn), loginIds, 8);
            if(!isGroup)
            {
                LicenseCriteria = LicenseCriteria.and(new Criteria(Column.getColumn(accountLicenseMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
            }
            DataObject LicenseServiceDataObj = CommonUtil.getPersistence().get(accountLicenseMappingTable, LicenseCriteria);
           
            // Office 365 accounts are entered first, then G Suite accounts. The same name in both
            // would be treated as G Suite because the second put overwrites it.
            ArrayList waadAccounts = O365InfoCache.getInstance().getConfiguredWaadAccounts();
            ArrayList gSuiteAccounts = DomainInfoCache.getInstance().getConfiguredGSuiteAccounts();

            Hashtable accVsIamAppId = new Hashtable();

            Iterator<String> loginIdvsWaadapp =waadAccounts.iterator();

            while (loginIdvsWaadapp.hasNext()){
                String waadAccount=loginIdvsWaadapp.next();
                accVsIamAppId.put(waadAccount, OFFICE_365_APPID);
            }

            loginIdvsWaadapp =gSuiteAccounts.iterator();
            
            while (loginIdvsWaadapp.hasNext()){

                String waadAccount=loginIdvsWaadapp.next();       
                accVsIamAppId.put(waadAccount, GOOGLE_APPS_APPID);

            }               
 
            Enumeration e = accVsIamAppId.keys();           

            while(e.hasMoreElements())
            {
                String waadAccount = (String) e.nextElement();
                Hashtable details = new Hashtable();

                int iamAppId = ((Integer) accVsIamAppId.get(waadAccount)).intValue();
                Properties waadDomainProps = null;
                if(iamAppId == OFFICE_365_APPID.intValue())
                {
                    waadDomainProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadAccount);
                }
                else
                {
                   
                    waadDomainProps = (Properties)DomainInfoCache.getInstance().getGSuiteDetails(waadAccount);
                }
                // Each configured account must have cached properties. A null here throws, and the
                // catch returns only the accounts done so far.
                Long waadDomainId = (Long)waadDomainProps.get("WAAD_DOMAIN_ID");

                criteria = new Criteria(Column.getColumn(accountMappingTable, "WAAD_DOMAIN_ID"), waadDomainId, 0);
                // A mapping row with a null WAAD_DOMAIN_ID also counts as this account being
                // selected. So a row not tied to any domain selects every configured account.
                criteria = criteria.or(new Criteria(Column.getColumn(accountMappingTable, "WAAD_DOMAIN_ID"), null, 0));
                Row waadAccountRow = obj.getRow(accountMappingTable, criteria);

                boolean isWaadAccountSelected = (waadAccountRow != null);              
                
                // Only the first id is checked, so for a multi-id call the built-in default
                // follows loginIds[0] alone. Groups never get the built-in default.
                boolean isBuiltInTech = !isGroup ? HelpdeskUtil.isADMPLocalUser(loginIds[0], true) : false;

                details.put("isWaadAccountSelected", isWaadAccountSelected);
                details.put("iamAppId", iamAppId);

                criteria = new Criteria(Column.getColumn(accountDetailsMappingTable, "WAAD_DOMAIN_ID"), waadDomainId, 0);
                Iterator waadAccountDetailsIt = obj.getRows(accountDetailsMappingTable, criteria);
              
                ArrayList<String> allDomainsList = (ArrayList<String>) waadDomainProps.get("WAAD_DOMAINS");
                if(allDomainsList == null)
                {
                    allDomainsList = new ArrayList<String>();
                }
               
                Hashtable<String, Boolean> waadSelectedDomainsHash = new Hashtable<String, Boolean>();

                boolean allDomainsSelected = false;
                Boolean applyOURestriction = false;
               
               
                JSONArray selectedDomainsList = new JSONArray();
                
                // No detail rows means no explicit choice. A built-in technician then sees every
                // domain as selected, and anyone else sees none.
                if(!waadAccountDetailsIt.hasNext())
                {
                    allDomainsSelected = isBuiltInTech;
                }

                while(waadAccountDetailsIt.hasNext())
                {
                    Row waadAccDetailsRow= (Row) waadAccountDetailsIt.next();
                    String domainListString = (String)waadAccDetailsRow.get("WAAD_DOMAINS");
                    // Rows are OR-ed together, so one row that asks for OU restriction turns it on
                    // for the whole account. The OR happens before the "All Domains" break, so the
                    // breaking row is counted too. Rows after it are skipped.
                    applyOURestriction = applyOURestriction|| (Boolean)waadAccDetailsRow.get("APPLY_OU_RESTRICTION");
                    // "All Domains" is a sentinel, not a JSON array. It must be tested before
                    // parsing, or JSONArray would throw and the catch would drop the remaining
                    // accounts.
                    if(domainListString.equalsIgnoreCase("All Domains"))
                    {
                        allDomainsSelected =true ;
                        break;
                    }
                    JSONArray domainsList = new JSONArray(domainListString);
                    for(int i =0;i<domainsList.length();i++)
                    {
                        String waadDomainName = (String)domainsList.get(i);
                        if(!CommonUtil.contains(selectedDomainsList, waadDomainName))
                        {
                            selectedDomainsList.put(waadDomainName);    
                        }
                    }
                }
                
                // Every known domain is seeded with the overall flag first, and explicit picks are
                // then set to true. Example: known [a,b,c] and picks [b] give a=false, b=true,
                // c=false. A picked domain missing from the cache list is still added as true.
                for(String waadDomain: allDomainsList)
                {
                    waadSelectedDomainsHash.put(waadDomain, allDomainsSelected);
                   
                } 
               
                if(!allDomainsSelected)
                {
                    for(int i=0;i<selectedDomainsList.length();i++)
                    {
                        waadSelectedDomainsHash.put(selectedDomainsList.getString(i), true);
                       
                    }
                    
                }               
               
               
                details.put("WaadDomainId", waadDomainId);
                details.put("WaadSelectedDomainsHash", waadSelectedDomainsHash);
                details.put("TotalWaadDomainCount", allDomainsList.size());
                details.put("ApplyOURestriction", applyOURestriction);

                if(iamAppId == OFFICE_365_APPID.intValue())
                {
                    JSONArray waadAccSkuDetailsList = (JSONArray)waadDomainProps.get("SKU_DETAILS");
                    Hashtable accSkuIdVsAccSkuDetails = new Hashtable();
                    Hashtable accSkuIdVsAccSkuCountDetails = new Hashtable();

                    // A null SKU list still records empty license tables for this account, so
                    // callers find both keys. The continue skips the store at the end of the loop,
                    // so the account is stored here.
                    if(waadAccSkuDetailsList == null)
                    {
                        logger.log(Level.INFO,"license details missing! account might have expired");
                        details.put("SelectedLicenseServiceHash", accSkuIdVsAccSkuDetails);
                        details.put("SelectedLicenseServiceCountHash", accSkuIdVsAccSkuCountDetails);
                        accVsDetails.put(waadAccount, details);                                       
                        continue;                    
                    }
                       
                    for(int i=0;i<waadAccSkuDetailsList.length();i++)
                    {
                        JSONObject accountSkuDetails = (JSONObject) waadAccSkuDetailsList.get(i);
                        String accountSkuId = accountSkuDetails.getString("ACCOUNT_SKU_ID");
                        
                        criteria = new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_DOMAIN_ID"), waadDomainId, 0);
                        
                        // stored SKU ids may carry a "<prefix>:" before the id, so match by suffix as well as exactly
                        Criteria skuIdCrit = new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_ACC_SKU_ID"), ":"+accountSkuId , 11);
                        
                        skuIdCrit = skuIdCrit.or(new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_ACC_SKU_ID"), accountSkuId , 0));
                        
                        criteria = criteria.and(skuIdCrit);
                        
                        Iterator licenseIt = LicenseServiceDataObj.getRows(accountLicenseMappingTable, criteria);
                                              
                        boolean isAllServicesSelected = false;
                        
                        JSONArray selectedServices = new JSONArray();
                        
                        // Same rule as for domains: no license row gives a built-in technician all
                        // services and gives others none.
                        if(!licenseIt.hasNext())
                        {
                            isAllServicesSelected = isBuiltInTech;
                        }
                        
                        while(licenseIt.hasNext())
                        {
                            Row licenseRow = (Row)licenseIt.next();
                            String servicesString = (String)licenseRow.get("SERVICES");
                           
                            if(servicesString.equalsIgnoreCase("All Services"))
                            {
                                isAllServicesSelected = true;
                                break;
                            }
                            JSONArray servicesArray = new JSONArray(servicesString);
                            for(int j=0;j<servicesArray.length();j++)
                            {
                                String service = servicesArray.getString(j);
                                if(!CommonUtil.contains(selectedServices, service))
                                {
                                    selectedServices.put(service);
                                }
                            }
                        }
                        
                        // Only SKUs of TYPE "User" get entries. Other SKU types are absent from
                        // both tables.
                        if (accountSkuDetails.getString("TYPE").equalsIgnoreCase("User"))
                        {
                            JSONArray servicesList = (JSONArray)accountSkuDetails.get("ServicePlans");
                            Hashtable servicesVsIsSelectedHash = new Hashtable();
                           
                            Hashtable servicesVsCountDetails = new Hashtable();
                           
                            // Computed before the plans are walked, so it reflects only stored
                            // rows. Tenant-type plans never make it false.
                            servicesVsCountDetails.put("NoServicesSelected", (selectedServices.length()==0 && !isAllServicesSelected));
                                              
                            ArrayList tenantTypeServices = new ArrayList();
                            
                            servicesVsCountDetails.put("AllServicesSelected", isAllServicesSelected);
                            servicesVsCountDetails.put("TenantTypeServices", tenantTypeServices);
                            servicesVsCountDetails.put("TotalServicesCount", servicesList.length());
                            
                            for(int j= 0; j<servicesList.length(); j++)
                            {
                                JSONObject servicePlanDet = (JSONObject)servicesList.get(j);
                                // Plans that are not user-type are listed apart and kept out of
                                // the selection table, so their selection state is never shown.
                                if(!servicePlanDet.getString("TYPE").equalsIgnoreCase("User"))
                                {
                                    tenantTypeServices.add(servicePlanDet.getString("SERVICE_NAME"));
                                    continue;
                                }
                                servicesVsIsSelectedHash.put(servicePlanDet.getString("SERVICE_NAME"), isAllServicesSelected);
                               
                            }
                            accSkuIdVsAccSkuDetails.put(accountSkuId, servicesVsIsSelectedHash);
                            accSkuIdVsAccSkuCountDetails.put(accountSkuId, servicesVsCountDetails);
                            
                            // Runs after the table is seeded. Explicit picks overwrite the default
                            // false, and a stored service name not in the plan list is still
                            // added.
                            for(int j=0;j<selectedServices.length();j++)
                            {
                                               
                                String serviceName = selectedServices.getString(j);
                                servicesVsIsSelectedHash.put(serviceName, true);
                            }           
                        }
                    }
                    details.put("SelectedLicenseServiceHash", accSkuIdVsAccSkuDetails);
                    details.put("SelectedLicenseServiceCountHash", accSkuIdVsAccSkuCountDetails);
                   
                }
                accVsDetails.put(waadAccount, details);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
       
        return accVsDetails;
    }

    public static JSONArray getDelegatedAccountSKUDetailsList(JSONArray accountSKUDetailsList, long waadDomainId, Long loginId,AdventNetResourceBundle rb)
    {
        return getDelegatedAccountSKUDetailsList(accountSKUDetailsList, waadDomainId, loginId, "User", rb);
    }

    /**
     * Returns copies of the user-type SKUs that this login or group may assign. Each copy lists
     * only the visible plans, with translated labels. Errors give a partial or empty array instead
     * of throwing.
     */
    public static JSONArray getDelegatedAccountSKUDetailsList(JSONArray accountSKUDetailsList, long waadDomainId, Long loginId, String objectType,AdventNetResourceBundle rb)
    {
        JSONArray newAccountSKUDetailsList = new JSONArray();
        try
        {
            String accountLicenseMappingTable = "ADMPUsersWAADLicenseServiceMapping";
            String techUniqueColumn = "LOGIN_ID";
            if(objectType.equalsIgnoreCase("Group"))
            {
                accountLicenseMappingTable = "ADMPGroupWAADLicenseServiceMapping";
                techUniqueColumn = "GROUP_ID";
            }
            
            SelectQuery query = new SelectQueryImpl(Table.getTable(accountLicenseMappingTable));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria LicenseCriteria = new Criteria(Column.getColumn(accountLicenseMappingTable, techUniqueColumn), loginId, 0);
            if(!objectType.equalsIgnoreCase("Group"))
            {
                LicenseCriteria = LicenseCriteria.and(new Criteria(Column.getColumn(accountLicenseMappingTable, "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA, 0));
                
            }
            LicenseCriteria = LicenseCriteria.and(new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_DOMAIN_ID"), Long.valueOf(waadDomainId), 0));
            
            DataObject LicenseServiceDataObj = CommonUtil.getPersistence().get(accountLicenseMappingTable, LicenseCriteria);
            
            for(int i=0;i<accountSKUDetailsList.length();i++)
            {
                JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(i);
                // The copy is made through a JSON string so that changes to the result never reach
                // the cached SKU objects passed in.
                JSONObject newAccountSKUDet = new JSONObject(accountSKUDet.toString());
                // Non-"User" SKUs are dropped from the result entirely.
                if(((String)newAccountSKUDet.get("TYPE")).equalsIgnoreCase("User"))
                {
                    String skuId = (String)newAccountSKUDet.get("ACCOUNT_SKU_ID");
                    // Only the part after the last ':' is matched, upper-cased. Example: "x:Abc"
                    // gives "ABC", which matches a stored "ABC" or "…:ABC". An id with no ':'
                    // keeps its case.
                    if(skuId.lastIndexOf(":")>-1)
                    {
                        skuId = skuId.substring(skuId.lastIndexOf(":")+1).toUpperCase();
                    }
                    
                    String accountSkuDispVal=(String)newAccountSKUDet.get("ACCOUNT_SKU_DISP_VAL");
                    newAccountSKUDet.put("ACCOUNT_SKU_DISP_VAL", rb.getString(accountSkuDispVal));
                    newAccountSKUDet.put("IS_SELECTED", false);
                    
                    JSONArray servPlanList = (JSONArray)newAccountSKUDet.get("ServicePlans");
                    JSONArray newServPlanList = new JSONArray();
                    
                    Criteria skuidCrit = new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_ACC_SKU_ID"), skuId, 0);
                    Criteria skuidCritWithDomain = new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_ACC_SKU_ID"), ":"+skuId, 11);
                    skuidCrit = skuidCrit.or(skuidCritWithDomain);
                   
                    // getRow takes a single row. If both a plain and a prefixed row match, only
                    // one of them is used.
                    Row licenseRow = LicenseServiceDataObj.getRow(accountLicenseMappingTable, skuidCrit);
                    
                    boolean allServicesSelected = false;
                    boolean isNoServiceSelected = true;
                    JSONArray selectedServices = new JSONArray();

                    if(licenseRow != null)
                    {

                        String servicesString = (String)licenseRow.get("SERVICES");
                        if(servicesString.equalsIgnoreCase("All Services"))
                        {
                            allServicesSelected = true;
                        }
                        else
                        {
                            selectedServices = new JSONArray(servicesString);
                        }
                    }
                    else if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || isADMPLocalUser(loginId,true))
                    {
                        allServicesSelected = true;
                    }
                    
                    for(int j=0;j<servPlanList.length();j++)
                    {
                        JSONObject servPlanDet = (JSONObject)servPlanList.get(j);
                        
                        String servicePlan = (String)servPlanDet.get("SERVICE_NAME");
                        
                        String serviceDispVal=(String)servPlanDet.get("SERVICE_NAME_DISP_VAL");
                        // The display value is localised in place on the object held by the copied
                        // SKU, so the caller's input array is not changed. The copy is made on
                        // line 458.
                        servPlanDet.put("SERVICE_NAME_DISP_VAL", rb.getString(serviceDispVal));
                        
                        String type = (String)servPlanDet.get("TYPE");
                        // Non-user plans are always kept, but they count toward keeping the SKU
                        // only when they are the SKU's only plan. So a SKU with only tenant-type
                        // plans besides it is left out unless a user plan is selected.
                        if(!type.equalsIgnoreCase("User") || CommonUtil.contains(selectedServices, servicePlan) || allServicesSelected)
                        {
                            newServPlanList.put(servPlanDet);
                            if(type.equalsIgnoreCase("User") || servPlanList.length()==1)
                            {
                                isNoServiceSelected=false;
                            }
                        }
                    }
                    if(!isNoServiceSelected)
                    {
                        newAccountSKUDet.put("ServicePlans", newServPlanList);
                        newAccountSKUDetailsList.put(newAccountSKUDet);
                    }
                }
            }
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return newAccountSKUDetailsList;
    }

    /**
     * Returns the domains of one Office 365 or G Suite account that a login may act on. Any
     * failure is printed and yields the list gathered so far, usually empty.
     */
    public static ArrayList getAuthorizedWaadDomainList(long waadDomainId, Long loginId, int iamAppId) {
        ArrayList authorizedDomains = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersWAADAccDetailsMapping"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping", "WAAD_DOMAIN_ID"), waadDomainId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPUsersWAADAccDetailsMapping", criteria);
            Row accountDetailsRow = dataObj.getRow("ADMPUsersWAADAccDetailsMapping");
            Properties waadDomainProps = null;
            // Only Office 365 and Google Apps ids load domain properties. Any other id leaves them
            // null, the next line throws, and the catch returns an empty list.
            if (iamAppId == OFFICE_365_APPID.intValue()) {
                waadDomainProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadDomainId);
            } else if (iamAppId == GOOGLE_APPS_APPID.intValue()) {
                waadDomainProps = (Properties) DomainInfoCache.getInstance().getGSuiteDetails(waadDomainId);
            }
            ArrayList allDomainsList = (ArrayList) waadDomainProps.get("WAAD_DOMAINS");
            // A stored result row takes priority. Without one, only the admin login or a local
            // user gets every domain, and everyone else gets an empty list.
            if (accountDetailsRow != null) {
                String domainsString = (String) accountDetailsRow.get("WAAD_DOMAINS");
                // The stored value is either this fixed marker, matched without regard to case, or
                // a JSON array of domain names.
                if (domainsString.equalsIgnoreCase("All Domains")) {
                    authorizedDomains.addAll(allDomainsList);
                } else {
                    JSONArray authorizedDomainsJsonArray = new JSONArray(domainsString);
                    for (int i = 0; i < authorizedDomainsJsonArray.length(); i++) {
                        authorizedDomains.add(authorizedDomainsJsonArray.getString(i));
                    }
                }
            } else {
                // The null check on the domain list guards addAll, which would throw on a null
                // list.
                if ((loginId.longValue() == CommonUtil.ADMIN_LOGIN_ID.longValue() || isADMPLocalUser(loginId, true)) && allDomainsList != null) {
                    authorizedDomains.addAll(allDomainsList);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return authorizedDomains;
    }

    /**
     * Builds one HTML summary per app id from account details keyed by account name. Each account
     * needs iamAppId, isWaadAccountSelected and WaadSelectedDomainsHash. Office 365 accounts may
     * also carry the licence tables.
     */
    public static Hashtable getIamAppIdVsSummaryString(Hashtable iamAppAccountsVsDetails, AdventNetResourceBundle rb) {
        Hashtable resultHash = new Hashtable();
        try {
            Enumeration e = iamAppAccountsVsDetails.keys();
            // Both app ids are seeded up front so the read-back after the loop finds a builder
            // even when no account of that app is present.
            resultHash.put(OFFICE_365_APPID, new StringBuilder());
            resultHash.put(GOOGLE_APPS_APPID, new StringBuilder());
            boolean o365Configured = false, gSuiteConfigured = false;
            while (e.hasMoreElements()) {
                StringBuilder accountString = new StringBuilder();
                String iamAppAccount = (String) e.nextElement();
                Hashtable iamAppAccountDetails = (Hashtable) iamAppAccountsVsDetails.get(iamAppAccount);
                int iamAppId = (int) iamAppAccountDetails.get("iamAppId");
                // The configured flags are set before the skip below. Unselected accounts still
                // count as configured for the placeholder text.
                o365Configured = o365Configured || iamAppId == OFFICE_365_APPID.intValue();
                gSuiteConfigured = gSuiteConfigured || iamAppId == GOOGLE_APPS_APPID.intValue();
                if (!(boolean) iamAppAccountDetails.get("isWaadAccountSelected")) {
                    continue;
                }
                if (iamAppId == OFFICE_365_APPID.intValue()) {
                    accountString.append("<h4><strong>"+rb.getString("admp.mgmt.fc_layout.o365_account")+":</strong> "+iamAppAccount+" <strong>"+rb.getString("admp.deleg.o365.summary_domains")+":</strong> ");
                } else if (iamAppId == GOOGLE_APPS_APPID.intValue()) {
                    accountString.append("<h4><strong>"+rb.getString("admp.mgmt.fc_layout.gsuite_account")+":</strong> "+iamAppAccount+" <strong>"+rb.getString("admp.deleg.hdt_deleg.mod_hdt.text_selected_gsuite_domain")+":</strong> ");
                }
                Hashtable waadSelectedDomainsHash = (Hashtable) iamAppAccountDetails.get("WaadSelectedDomainsHash");
                String selectedDomainsString = "";
                Enumeration waadDomains = waadSelectedDomainsHash.keys();
                int count = 0;
                while (waadDomains.hasMoreElements()) {
                    String waadDomain = (String) waadDomains.nextElement();
                    if ((boolean) waadSelectedDomainsHash.get(waadDomain)) {
                        count++;
                        if (selectedDomainsString.length() > 0) {
                            selectedDomainsString = selectedDomainsString + ", ";
                        }
                        selectedDomainsString = selectedDomainsString+waadDomain;
                    }
                }
                // The count is compared with the total number of domains, so 3 selected out of 3
                // reads as all domains. An empty domain table also matches, since 0 equals 0.
                if (count == waadSelectedDomainsHash.size()) {
                    accountString.append(rb.getString("admp.mgmt.fc_layout_common.all_domains"));
                } else {
                    accountString.append(selectedDomainsString);
                }
                if (iamAppId == OFFICE_365_APPID.intValue()) {
                    boolean allLicensesSelected = true;
                    String licensesString = "";
                    accountString.append(" <strong>"+rb.getString("admp.reports.o365.Licenses")+":</strong> ");
                    Hashtable selectedLicenseServiceHash = (Hashtable) iamAppAccountDetails.get("SelectedLicenseServiceHash");
                    Hashtable selectedLicenseServiceCountHash = (Hashtable) iamAppAccountDetails.get("SelectedLicenseServiceCountHash");
                    // A missing licence table means the account has no licences at all, which is
                    // different from having none selected.
                    if (selectedLicenseServiceHash == null) {
                        accountString.append(rb.getString("admp.common.o365.no_licenses_available"));
                    } else {
                        Enumeration skuIds = selectedLicenseServiceHash.keys();
                        while (skuIds.hasMoreElements()) {
                            String skuId = (String) skuIds.nextElement();
                            // Each licence id in the selection table is assumed to have an entry
                            // in the count table carrying both flags.
                            boolean allServicesSelected = (boolean) ((Hashtable) selectedLicenseServiceCountHash.get(skuId)).get("AllServicesSelected");
                            // The all-licences flag is cleared before the no-services skip. A
                            // licence with nothing selected therefore still stops the summary from
                            // reading as all licences.
                            if (!allServicesSelected) {
                                allLicensesSelected = false;
                            }
                            if ((boolean) ((Hashtable) selectedLicenseServiceCountHash.get(skuId)).get("NoServicesSelected")) {
                                continue;
                            }
                            if (licensesString.length() > 0) {
                                licensesString += ", ";
                            }
                            licensesString += rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(skuId));
                            if (!allServicesSelected) {
                                licensesString += "("+rb.getString("admp.deleg.o365.summary_services_restricted")+")";
                            }
                        }
                        // If the licence table is empty, the flag is never cleared and the summary
                        // reads as all licences.
                        if (allLicensesSelected) {
                            accountString.append(rb.getString("admp.common.text.o365_license_filter.all"));
                        } else {
                            // Every licence was restricted and each had no services selected, so
                            // nothing was listed and the none text is used.
                            if (licensesString.length() == 0) {
                                accountString.append(rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_none"));
                            } else {
                                accountString.append(licensesString);
                            }
                        }
                    }
                }
                accountString.append(".");
                accountString.append("</h4>");
                // The int app id is boxed to look up its builder. An id other than the two
                // pre-seeded ones finds no builder, the exception ends the loop, and only the
                // parts built so far are returned.
                StringBuilder iamAppStringBuilder = (StringBuilder) resultHash.get(iamAppId);
                iamAppStringBuilder.append(accountString.toString());
            }
            String o365SummaryString = ((StringBuilder)resultHash.get(OFFICE_365_APPID)).toString();
            String gSuiteSummaryString = ((StringBuilder)resultHash.get(GOOGLE_APPS_APPID)).toString();
            // The no-accounts text appears only when an account of that app exists but none was
            // selected. An app with no accounts at all keeps an empty string.
            if ((o365SummaryString.length() == 0) && o365Configured) {
                o365SummaryString = rb.getString("admp.common.iamapps.no_o365_accounts_delegated");
            }
            if ((gSuiteSummaryString.length() == 0) && gSuiteConfigured) {
                gSuiteSummaryString = rb.getString("admp.common.iamapps.no_gsuite_accounts_delegated");
            }
            // The builders are replaced by plain strings, so callers get String values under both
            // app ids.
            resultHash.put(OFFICE_365_APPID, o365SummaryString);
            resultHash.put(GOOGLE_APPS_APPID, gSuiteSummaryString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultHash;
    }

    /**
     * Same selection rules as getIamAppIdVsSummaryString, but each selected account becomes a map
     * of account, domains and licences instead of HTML. No placeholder text is added for apps
     * without selected accounts.
     */
    public static Hashtable getIamAppIdVsSummaryDetails(Hashtable iamAppAccountsVsDetails, AdventNetResourceBundle rb) {
        Hashtable resultHash = new Hashtable();
        try {
            Enumeration e = iamAppAccountsVsDetails.keys();
            // Seeded so callers always find a list for both app ids, empty when no account of that
            // app was selected.
            resultHash.put(OFFICE_365_APPID, new ArrayList());
            resultHash.put(GOOGLE_APPS_APPID, new ArrayList());
            boolean o365Configured = false, gSuiteConfigured = false;
            while (e.hasMoreElements()) {
                Hashtable account = new Hashtable();
                String iamAppAccount = (String) e.nextElement();
                Hashtable iamAppAccountDetails = (Hashtable) iamAppAccountsVsDetails.get(iamAppAccount);
                int iamAppId = (int) iamAppAccountDetails.get("iamAppId");
                o365Configured = o365Configured || iamAppId == OFFICE_365_APPID.intValue();
                gSuiteConfigured = gSuiteConfigured || iamAppId == GOOGLE_APPS_APPID.intValue();
                if (!(boolean) iamAppAccountDetails.get("isWaadAccountSelected")) {
                    continue;
                }
                account.put("account", iamAppAccount);
                Hashtable waadSelectedDomainsHash = (Hashtable) iamAppAccountDetails.get("WaadSelectedDomainsHash");
                String selectedDomainsString = "";
                Enumeration waadDomains = waadSelectedDomainsHash.keys();
                int count = 0;
                while (waadDomains.hasMoreElements()) {
                    String waadDomain = (String) waadDomains.nextElement();
                    if ((boolean) waadSelectedDomainsHash.get(waadDomain)) {
                        count++;
                        if (selectedDomainsString.length() > 0) {
                            selectedDomainsString = selectedDomainsString + ", ";
                        }
                        selectedDomainsString = selectedDomainsString+waadDomain;
                    }
                }
                // Same rule as the string summary: every domain selected, or none present, is
                // reported as all domains rather than as a list.
                if (count == waadSelectedDomainsHash.size()) {
                    account.put("domains", rb.getString("admp.mgmt.fc_layout_common.all_domains"));
                } else {
                    account.put("domains", selectedDomainsString);
                }
                if (iamAppId == OFFICE_365_APPID.intValue()) {
                    boolean allLicensesSelected = true;
                    String licensesString = "";
                    Hashtable selectedLicenseServiceHash = (Hashtable) iamAppAccountDetails.get("SelectedLicenseServiceHash");
                    Hashtable selectedLicenseServiceCountHash = (Hashtable) iamAppAccountDetails.get("SelectedLicenseServiceCountHash");
                    if (selectedLicenseServiceHash == null) {
                        account.put("licenses", rb.getString("admp.common.o365.no_licenses_available"));
                    } else {
                        Enumeration skuIds = selectedLicenseServiceHash.keys();
                        while (skuIds.hasMoreElements()) {
                            String skuId = (String) skuIds.nextElement();
                            boolean allServicesSelected = (boolean) ((Hashtable) selectedLicenseServiceCountHash.get(skuId)).get("AllServicesSelected");
                            if (!allServicesSelected) {
                                allLicensesSelected = false;
                            }
                            if ((boolean) ((Hashtable) selectedLicenseServiceCountHash.get(skuId)).get("NoServicesSelected")) {
                                continue;
                            }
                            if (licensesString.length() > 0) {
                                licensesString += ", ";
                            }
                            licensesString += rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(skuId));
                            if (!allServicesSelected) {
                                licensesString += "("+rb.getString("admp.deleg.o365.summary_services_restricted")+")";
                            }
                        }
                        if (allLicensesSelected) {
                            account.put("licenses", rb.getString("admp.common.text.o365_license_filter.all"));
                        } else {
                            if (licensesString.length() == 0) {
                                account.put("licenses", rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_none"));
                            } else {
                                account.put("licenses", licensesString);
                            }
                        }
                    }
                }
                // Same lookup as in the string summary. Only the two pre-seeded app ids have a
                // list to add to.
                ArrayList iamAppList = (ArrayList) resultHash.get(iamAppId);
                iamAppList.add(account);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultHash;
    }

    public static void delegateAllIamAppAccountsToTech(Long loginId, ArrayList roleIdList, String techType, AdventNetResourceBundle rb) {
        // Same as the full overload with no SKU filter for reports-only delegation.
        delegateAllIamAppAccountsToTech(loginId, roleIdList, techType, rb, null);
    }

    /**
     * Delegates every configured Office 365 and G Suite account to a technician when any of its
     * roles grants a related action. Failures are printed and not rethrown, so a partial
     * delegation can remain.
     */
    public static void delegateAllIamAppAccountsToTech(Long loginId, ArrayList roleIdList, String techType, AdventNetResourceBundle rb, Hashtable waadDomainIdVsAccSkuIds) {
        try {
            ArrayList mgmtActionIds = new ArrayList();
            ArrayList reportActionIds = new ArrayList();
            ArrayList gAppsIds = new ArrayList();
            ArrayList allActionIds = new ArrayList();
            // Office 365 management actions
            mgmtActionIds.add(41011L);
            mgmtActionIds.add(41012L);
            mgmtActionIds.add(41013L);
            mgmtActionIds.add(41014L);
            mgmtActionIds.add(10058L);

            // Office 365 report actions
            reportActionIds.add(31307L);
            reportActionIds.add(31302L);
            reportActionIds.add(31311L);
            reportActionIds.add(90003L);
            reportActionIds.add(90013L);
            reportActionIds.add(90017L);

            // G Suite actions
            gAppsIds.add(31411L);
            gAppsIds.add(10059L);

            // This combined list only narrows the query. Which flag a row sets is still decided by
            // the separate lists.
            allActionIds.addAll(gAppsIds);
            allActionIds.addAll(mgmtActionIds);
            allActionIds.addAll(reportActionIds);

            boolean isO365MgmtRoleAssigned = false, isO365ReportsRoleAssigned = false, isGAppsRoleAssigned = false;
            // The role and action filters are combined with and. A permission row counts only if
            // it belongs to one of the given roles and is one of the actions listed above.
            Criteria crit = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleIdList.toArray(new Long[roleIdList.size()]), 8);
            crit = crit.and(new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"), allActionIds.toArray(new Long[allActionIds.size()]), 8));
            DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions", crit);
            Iterator actionRows = obj.getRows("ADMPRolePermissions");
            while (actionRows.hasNext()) {
                Row actionRow = (Row) actionRows.next();
                // One role may hold actions from several lists. Each list is checked
                // independently, so several flags can end up set from the same rows.
                long actionId = (long) actionRow.get("ACTION_ID");
                if (mgmtActionIds.contains(actionId)) {
                    isO365MgmtRoleAssigned = true;
                }
                if (reportActionIds.contains(actionId)) {
                    isO365ReportsRoleAssigned = true;
                }
                if (gAppsIds.contains(actionId)) {
                    isGAppsRoleAssigned = true;
                }
            }
            // Both user data and result data rows are written for each delegated account, so the
            // technician's scope records stay in step with what the result lookup in
            // getAuthorizedWaadDomainList reads.
            int[] typesOfDataToBeUpdated = {DelegationUtil.USER_DATA, DelegationUtil.RESULT_DATA};
            // Nothing is delegated unless at least one role holds one of the listed actions. The G
            // Suite loop and the helpdesk update also sit inside this check.
            if (isO365MgmtRoleAssigned || isO365ReportsRoleAssigned || isGAppsRoleAssigned) {
                Hashtable waadAccountVsDomainId = O365MgmtHandlerUtil.getConfiguredIAMAppAccounts(OFFICE_365_APPID);
                Enumeration waadAccounts = waadAccountVsDomainId.keys();
                while (waadAccounts.hasMoreElements()) {
                    String tenantId = (String) waadAccounts.nextElement();
                    long waadDomainId = (long) waadAccountVsDomainId.get(tenantId);
                    // A management role takes precedence over a reports-only role. With
                    // management, the account is delegated with the flag set and no SKU filter.
                    // Only a reports-only role passes waadDomainIdVsAccSkuIds through.
                    if (isO365MgmtRoleAssigned) {
                        delegateIamAppAccountToTech(loginId, tenantId, waadDomainId, OFFICE_365_APPID, true, techType, null, typesOfDataToBeUpdated);
                    } else if (isO365ReportsRoleAssigned) {
                        delegateIamAppAccountToTech(loginId, tenantId, waadDomainId, OFFICE_365_APPID, false, techType, waadDomainIdVsAccSkuIds, typesOfDataToBeUpdated);
                    }
                }
                Hashtable gSuiteAccountVsDomainId = O365MgmtHandlerUtil.getConfiguredIAMAppAccounts(GOOGLE_APPS_APPID);
                Enumeration gSuiteAccounts = gSuiteAccountVsDomainId.keys();
                while (gSuiteAccounts.hasMoreElements()) {
                    String tenantId = (String) gSuiteAccounts.nextElement();
                    long waadDomainId = (long) gSuiteAccountVsDomainId.get(tenantId);
                    // G Suite accounts are delegated only for the G Suite actions. Office 365
                    // roles alone never touch them.
                    if (isGAppsRoleAssigned) {
                        delegateIamAppAccountToTech(loginId, tenantId, waadDomainId, GOOGLE_APPS_APPID, false, techType, waadDomainIdVsAccSkuIds, typesOfDataToBeUpdated);
                    }
                }
                // Group technicians skip the per-login helpdesk update. Every other techType value
                // gets it, compared case-insensitively.
                if(!techType.equalsIgnoreCase("Group"))
                {
                    O365MgmtHandler.updateOMPHDT(loginId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Delegates one tenant of an IAM app to a technician or group, covering all of its domains
	 * and, for Office 365 with delegateAllLicenses, all of its licenses with all services. One set
	 * of rows is written per entry of typesOfDataToBeUpdated, and all rows are stored in one
	 * update call.
	 */
	public static void delegateIamAppAccountToTech(Long loginId, String tenantId, Long waadDomainId, int iamAppId, boolean delegateAllLicenses, String techType, Hashtable waadDomainIdVsAccSkuIds, int[] typesOfDataToBeUpdated) {
		try {
			String accountMappingTable =  "ADMPUsersWAADAccountMapping";
			String accountDetailsMappingTable =  "ADMPUsersWAADAccDetailsMapping";
			String accountLicenseMappingTable =  "ADMPUsersWAADLicenseServiceMapping";
			String techUniqueColumn =  "LOGIN_ID";
			boolean isGroup = false;
			if(techType.equalsIgnoreCase("Group")) {
				isGroup = true;
				accountMappingTable =  "ADMPGroupWAADAccountMapping";
				accountDetailsMappingTable =  "ADMPGroupWAADAccDetailsMapping";
				accountLicenseMappingTable =  "ADMPGroupWAADLicenseServiceMapping";
				techUniqueColumn =  "GROUP_ID";
				// Group mappings have no TYPE_OF_DATA column, so the loops below must run exactly
				// once for a group. Any types passed in by the caller are replaced with a single
				// entry.
				typesOfDataToBeUpdated = new int[]{DelegationUtil.USER_DATA};
			}
			// This checks only for an existing "All Accounts" row for this technician. Rows for
			// specific tenants do not stop the inserts below, so calling this twice for the same
			// tenant adds the same rows again.
			Criteria crit = new Criteria(Column.getColumn(accountMappingTable, "WAAD_TENANT_ID"),"All Accounts",0);
			crit= crit.and( new Criteria(Column.getColumn(accountMappingTable, techUniqueColumn),loginId,0));
			DataObject toBeUpdated = CommonUtil.getPersistence().constructDataObject();
			DataObject obj = CommonUtil.getPersistence().get(accountMappingTable, crit);
			// Nothing is written when "All Accounts" is already delegated
			if(obj.isEmpty())
			{
				Row waadAccountRow = null;
				for(int typeOfData: typesOfDataToBeUpdated) {
					waadAccountRow = new Row(accountMappingTable);
					waadAccountRow.set(techUniqueColumn, loginId);
					waadAccountRow.set("WAAD_TENANT_ID", tenantId);
					waadAccountRow.set("WAAD_DOMAIN_ID", waadDomainId);
					waadAccountRow.set("IAM_APP_ID", iamAppId);
					if(!isGroup){
						waadAccountRow.set("TYPE_OF_DATA", typeOfData);
					}
					toBeUpdated.addRow(waadAccountRow);			
				}
				Row waadAccountDetailsRow = null;
				for(int typeOfData : typesOfDataToBeUpdated) {
					waadAccountDetailsRow = new Row(accountDetailsMappingTable);
					waadAccountDetailsRow.set(techUniqueColumn,loginId);
					waadAccountDetailsRow.set("WAAD_TENANT_ID",tenantId);
					waadAccountDetailsRow.set("WAAD_DOMAIN_ID",waadDomainId);
					waadAccountDetailsRow.set("WAAD_DOMAINS","All Domains");
					waadAccountDetailsRow.set("APPLY_OU_RESTRICTION",false);
					if(!isGroup){
						waadAccountDetailsRow.set("TYPE_OF_DATA",typeOfData);
					}
					toBeUpdated.addRow(waadAccountDetailsRow);
				}
				if( iamAppId == OFFICE_365_APPID.intValue()) {
					if(delegateAllLicenses) {
						//Configuring default values for services
						ArrayList  skuIds = new ArrayList();
						// Caller-supplied SKU ids take precedence. Otherwise they are read from
						// the tenant's cached SKU_DETAILS, and a missing list leads to no license
						// rows at all.
						if(waadDomainIdVsAccSkuIds !=null && waadDomainIdVsAccSkuIds.containsKey(waadDomainId)) {
							skuIds = (ArrayList)waadDomainIdVsAccSkuIds.get(waadDomainId);
						}else{
							Properties waadAccountProps  =  DomainInfoCache.getInstance().getWAADDomainProperties(tenantId);
							JSONArray waadAccSkuDetailsList = (JSONArray)waadAccountProps.get("SKU_DETAILS");
							if(waadAccSkuDetailsList ==null) {
								logger.log(Level.INFO, "license details missing! account might have expired");
								waadAccSkuDetailsList = new JSONArray();
							}	
							for(int j=0;j<waadAccSkuDetailsList.length();j++){
								JSONObject accountSkuDetails = (JSONObject)waadAccSkuDetailsList.get(j);
								String accountSkuId = accountSkuDetails.getString("ACCOUNT_SKU_ID");
								skuIds.add(accountSkuId);
							}
						}						
						for(String accountSkuId: (ArrayList<String>)skuIds) {
							Row waadAccountLicenseRow = null;
							for(int typeOfData : typesOfDataToBeUpdated) {
								waadAccountLicenseRow = new Row(accountLicenseMappingTable);
								waadAccountLicenseRow.set(techUniqueColumn,loginId);
								waadAccountLicenseRow.set("WAAD_TENANT_ID",tenantId);
								waadAccountLicenseRow.set("WAAD_DOMAIN_ID",waadDomainId);
								waadAccountLicenseRow.set("WAAD_ACC_SKU_ID",accountSkuId);
								waadAccountLicenseRow.set("SERVICES","All Services");
								if(!isGroup){
									waadAccountLicenseRow.set("TYPE_OF_DATA",typeOfData);
								}
								toBeUpdated.addRow(waadAccountLicenseRow);
							}
						}
					}
				}
				CommonUtil.getPersistence().update(toBeUpdated);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the tenant ids delegated to one technician or group for a single app and data type.
	 * An "All Accounts" row expands to every configured account of that app and ends the scan, so
	 * rows after it are not added. For an app other than Office 365 or G Suite, it ends the scan
	 * without adding anything.
	 */
	public static ArrayList getDelegatedIamAppAccounts(int iamAppId, int typeOfData, Long loginId, String objectType) {
		ArrayList domainList = new ArrayList();

		try {
			String accountMappingTable = "ADMPUsersWAADAccountMapping";
			String techUniqueColumn = "LOGIN_ID";
			if(objectType.equalsIgnoreCase("Group")) {
				accountMappingTable = "ADMPGroupWAADAccountMapping";
				techUniqueColumn = "GROUP_ID";
			}
			Criteria criteria = new Criteria(Column.getColumn(accountMappingTable, techUniqueColumn), loginId, 0);
			if(!objectType.equalsIgnoreCase("Group")) {
				criteria = criteria.and(new Criteria(Column.getColumn(accountMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
			}
			criteria= criteria.and( new Criteria(Column.getColumn(accountMappingTable, "IAM_APP_ID"),iamAppId,0));

			DataObject obj = CommonUtil.getPersistence().get(accountMappingTable, criteria);
			Iterator accountMappingRows = obj.getRows(accountMappingTable);
			while (accountMappingRows.hasNext()) {
				Row row = (Row)accountMappingRows.next();
				String domainName = (String)row.get("WAAD_TENANT_ID");

				if(domainName.equalsIgnoreCase("All Accounts"))
				{
					if(iamAppId == OFFICE_365_APPID.intValue())
					{
						domainList.addAll(O365InfoCache.getInstance().getConfiguredWaadAccounts());
						break;
					}
					else if(iamAppId == GOOGLE_APPS_APPID.intValue())
					{
						domainList.addAll(DomainInfoCache.getInstance().getConfiguredGSuiteAccounts());
					}
					break;
				}
				else
				{
					domainList.add(domainName);
				}
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return domainList;
	}

	/**
	 * Maps each id to its delegated tenant ids, limited to RESULT_DATA rows for users. An iamAppId
	 * of 0 or less means rows of every app are included. Ids with no mapping rows are absent from
	 * the result.
	 */
	public static Hashtable getDelegatedIamAppAccounts(Long[] loginIds, String objectType, int iamAppId) {
		Hashtable loginIdVsDelegatedAccounts = new Hashtable();

		try {
			String accountMappingTable = "ADMPUsersWAADAccountMapping";
			String techUniqueColumn = "LOGIN_ID";
			if(objectType.equalsIgnoreCase("Group")) {
				accountMappingTable = "ADMPGroupWAADAccountMapping";
				techUniqueColumn = "GROUP_ID";
			}
			Criteria criteria = new Criteria(Column.getColumn(accountMappingTable, techUniqueColumn), loginIds, 8);
			if(!objectType.equalsIgnoreCase("Group")) {
				criteria = criteria.and(new Criteria(Column.getColumn(accountMappingTable, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			}
			if(iamAppId > 0){
				criteria= criteria.and( new Criteria(Column.getColumn(accountMappingTable, "IAM_APP_ID"),iamAppId,0));
			}
			DataObject obj = CommonUtil.getPersistence().get(accountMappingTable, criteria);
			Iterator accountMappingRows = obj.getRows(accountMappingTable);
			while (accountMappingRows.hasNext()) {
				Row row = (Row)accountMappingRows.next();
				long loginId = (Long)row.get(techUniqueColumn);
				// Keys are auto-boxed Long values, so lookups must also use long or Long values to
				// match.
				ArrayList domainList = (ArrayList)loginIdVsDelegatedAccounts.get(loginId);
				if(domainList == null) {
					domainList = new ArrayList();
					loginIdVsDelegatedAccounts.put(loginId,domainList);
				}
				String domainName = (String)row.get("WAAD_TENANT_ID");

				if(domainName.equalsIgnoreCase("All Accounts"))
				{
					// The incoming iamAppId is overwritten here, so rows after an "All Accounts"
					// row are matched against that row's app id. This only matters when the caller
					// passed 0 to mean every app.
					iamAppId = (Integer)row.get("IAM_APP_ID");
					if(iamAppId == OFFICE_365_APPID.intValue())
					{
						domainList.addAll(O365InfoCache.getInstance().getConfiguredWaadAccounts());
					}
					else if(iamAppId == GOOGLE_APPS_APPID.intValue())
					{
						domainList.addAll(DomainInfoCache.getInstance().getConfiguredGSuiteAccounts());
					}
				}
				else
				{
					domainList.add(domainName);
				}
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return loginIdVsDelegatedAccounts;
	}	

	/**
	 * Builds, for each id and each delegated Office 365 account, a list of license entries whose
	 * ACCOUNT_SKU_ID is replaced by its display name. License rows are fetched once and then
	 * filtered in memory for each id and domain.
	 */
	public static Hashtable getDelegatedO365LicensesForHDT(Long[] loginIds, String objectType,AdventNetResourceBundle rb) {
		Hashtable returnHash =  new Hashtable();
		try{
			String accountLicenseMappingTable =  "ADMPUsersWAADLicenseServiceMapping";
			String techUniqueColumn =  "LOGIN_ID";
			if(objectType.equalsIgnoreCase("Group")) {
				accountLicenseMappingTable = "ADMPGroupWAADLicenseServiceMapping";
				techUniqueColumn =  "GROUP_ID";

			}
			Criteria LicenseCriteria = new Criteria(Column.getColumn(accountLicenseMappingTable, techUniqueColumn), loginIds, 8);
			if(!objectType.equalsIgnoreCase("Group")) {
				LicenseCriteria = LicenseCriteria.and(new Criteria(Column.getColumn(accountLicenseMappingTable, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			}

			DataObject LicenseServiceDataObj  = CommonUtil.getPersistence().get(accountLicenseMappingTable,LicenseCriteria);

			//retrieving the delegated accounts for the given login ids
			Hashtable loginIdVsDelegatedAccounts =getDelegatedIamAppAccounts(loginIds, objectType, OFFICE_365_APPID.intValue());
			Hashtable skuIdsVsFriendlyNames =  new Hashtable();
			Hashtable accountVsSkuIds = new Hashtable();
			ArrayList waadAccounts  = O365InfoCache.getInstance().getConfiguredWaadAccounts();
			// Accounts without SKU_DETAILS are skipped. Their summary entry then finds no SKU list
			// and leaves the account with an empty license list.
			for(String waadAccount : (ArrayList<String>)waadAccounts){
				Properties waadAccountProps =  DomainInfoCache.getInstance().getWAADDomainProperties(waadAccount);
				JSONArray waadAccSkuDetailsList = (JSONArray)waadAccountProps.get("SKU_DETAILS");
				if(waadAccSkuDetailsList ==null){
					logger.log(Level.INFO, "license details missing! account might have expired");
					continue;
				}
				ArrayList allSkuIdList  = new ArrayList();
				for(int j=0;j<waadAccSkuDetailsList.length();j++)
				{
					JSONObject accountSkuDetails = (JSONObject)waadAccSkuDetailsList.get(j);
					String accountSkuId = accountSkuDetails.getString("ACCOUNT_SKU_ID");					

					if(!skuIdsVsFriendlyNames.containsKey(accountSkuId)) {
						skuIdsVsFriendlyNames.put(accountSkuId,rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(accountSkuId)));	
					}
					allSkuIdList.add(accountSkuId);
				}
				accountVsSkuIds.put(waadAccount,allSkuIdList);				
			}
			Enumeration loginIdsEnum = loginIdVsDelegatedAccounts.keys();
			while(loginIdsEnum.hasMoreElements()){
				long loginId = (Long)loginIdsEnum.nextElement();
				ArrayList delegatedAccounts = (ArrayList)loginIdVsDelegatedAccounts.get(loginId);
				Hashtable accountVsValue = new Hashtable();
				for(String account : (ArrayList<String>)delegatedAccounts){
					ArrayList skuIds  = new ArrayList();
					ArrayList domainList = new ArrayList();
					long waadDomainId = O365MgmtHandler.getWaadDomainId(account);
					Criteria licenseCritForLoginId = new Criteria(Column.getColumn(accountLicenseMappingTable,techUniqueColumn),Long.valueOf(loginId),0);
					licenseCritForLoginId= licenseCritForLoginId.and( new Criteria(Column.getColumn(accountLicenseMappingTable,"WAAD_DOMAIN_ID"),Long.valueOf(waadDomainId),0));		
					Iterator licenseIt = LicenseServiceDataObj.getRows(accountLicenseMappingTable,licenseCritForLoginId);  			
					// With no license rows for this technician and account, every license counts
					// as delegated. A single summary entry carries the first SKU id and the total
					// count instead of listing each SKU.
					if(!licenseIt.hasNext()) {
						ArrayList<String> skuIdsList = (ArrayList)accountVsSkuIds.get(account);
						if(skuIdsList !=null && !skuIdsList.isEmpty()) {
							JSONObject skuIdDets = new JSONObject();
							skuIdDets.put("ACCOUNT_SKU_ID",skuIdsList.get(0));
							skuIdDets.put("ALL_LICENSES_SELECTED",rb.getString("admp.mgmt.fc_layout.common.all_Licenses"));
							skuIdDets.put("TOTAL_SKU_IDS",skuIdsList.size());
							skuIds.add(skuIdDets);
						}
					}else{
						while(licenseIt.hasNext()){
							Row licenseRow=(Row)licenseIt.next();
							JSONObject skuIdDets = new JSONObject();
							String servicesString = (String)licenseRow.get("SERVICES");
							// "All Services" is shown as a one-element bracketed label. Otherwise
							// SERVICES holds a JSON array text, and an empty array drops the
							// license from the result.
							if(servicesString.equalsIgnoreCase("All Services")){
								skuIdDets.put("ACCOUNT_SKU_ID",(String)licenseRow.get("WAAD_ACC_SKU_ID"));
								skuIdDets.put("SERVICES", "["+rb.getString("admp.mgmt.fc_layout.common.all_services")+"]");
								skuIds.add(skuIdDets);
							}
							else{
								JSONArray servicesArray =  new JSONArray(servicesString);
								if(servicesArray.length()>0){
									skuIdDets.put("ACCOUNT_SKU_ID",(String)licenseRow.get("WAAD_ACC_SKU_ID"));
									skuIdDets.put("SERVICES", servicesString);
									skuIds.add(skuIdDets);
								}
							}  	
						}					
					}
					for(JSONObject skuIdDets: (ArrayList<JSONObject>)skuIds){
						String skuId = skuIdDets.getString("ACCOUNT_SKU_ID");
						// When no display name is cached for the full SKU id and it contains a
						// colon, only the part after the first colon is looked up. For example,
						// "tenant:SKU" is looked up as "SKU". The display value then becomes null
						// if that part is also unknown.
						if(skuIdsVsFriendlyNames.get(skuId) == null && skuId.contains(":")) {
							String[] splitStr = skuId.split(":");
							skuId = splitStr[1];
						} 
						skuIdDets.put("ACCOUNT_SKU_ID", skuIdsVsFriendlyNames.get(skuId));
					}
					accountVsValue.put(account,skuIds);	
				}									
				returnHash.put(loginId,accountVsValue);	
			}												
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return returnHash;		
	}

	/**
	 * Maps each id to its delegated accounts of any app and, for each account, to the list of
	 * delegated domains. "All" is expanded to the account's cached domain list.
	 */
	public static Hashtable getDelegatedWaadDomainsForHDT(Long[] loginIds, String objectType,AdventNetResourceBundle rb) {
		Hashtable loginIdVsValues =  new Hashtable();
		try{
			String accountDetailsMappingTable =  "ADMPUsersWAADAccDetailsMapping";
			String techUniqueColumn =  "LOGIN_ID";
			if(objectType.equalsIgnoreCase("Group")) {
				accountDetailsMappingTable =  "ADMPGroupWAADAccDetailsMapping";
				techUniqueColumn =  "GROUP_ID";

			}
			Criteria criteria = new Criteria(Column.getColumn(accountDetailsMappingTable, techUniqueColumn), loginIds, 8);

			// This compares against "User" while the other methods test for "Group". An objectType
			// that is neither gets user tables without the TYPE_OF_DATA filter.
			if(objectType.equalsIgnoreCase("User")) {
				criteria = criteria.and(new Criteria(Column.getColumn(accountDetailsMappingTable, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(accountDetailsMappingTable,criteria);
			Hashtable loginIdVsDelegatedAccounts =getDelegatedIamAppAccounts(loginIds, objectType, 0);
			Enumeration loginIdsEnum  = loginIdVsDelegatedAccounts.keys();
			ArrayList gSuiteAccounts = DomainInfoCache.getInstance().getConfiguredGSuiteAccounts();
			while(loginIdsEnum.hasMoreElements()){  			 		  		    
				long loginId = (Long)loginIdsEnum.nextElement();
				ArrayList delegatedAccounts = (ArrayList)loginIdVsDelegatedAccounts.get(loginId);
				Hashtable accountVsValue = new Hashtable();
				for(String account : (ArrayList<String>)delegatedAccounts){  					
					boolean isGSuiteAccount  = gSuiteAccounts.contains(account);  					
					ArrayList delegatedDomains  = new ArrayList();	  					
					Criteria crit = new Criteria(Column.getColumn(accountDetailsMappingTable, "WAAD_TENANT_ID"),account,0);
					crit= crit.and( new Criteria(Column.getColumn(accountDetailsMappingTable, techUniqueColumn),Long.valueOf(loginId),0));
					Row rowWaadFilter = dataObject.getRow(accountDetailsMappingTable,crit); 	
					// No row or "All Domains" means every domain of the account is delegated
					boolean allAccountsSelected = rowWaadFilter == null;
					if(!allAccountsSelected) {  	
						String domainsString = (String)rowWaadFilter.get("WAAD_DOMAINS");
						if(domainsString.equalsIgnoreCase("All Domains")) {
							allAccountsSelected = true;
						}else{
							JSONArray waadDomains  =  new JSONArray(domainsString);
							for(int i=0;i<waadDomains.length();i++)
							{
								delegatedDomains.add(waadDomains.getString(i));
							}							
						}
					}  	
					if(allAccountsSelected){
						Properties waadAccountProps = null;
						if(isGSuiteAccount){
							waadAccountProps = (Properties) DomainInfoCache.getInstance().getGSuiteDetails(account);  						
							// A G Suite account with no cached domain list shows a single
							// localized "all domains" label instead.
							if(waadAccountProps.get("WAAD_DOMAINS") ==null){
								delegatedDomains.add(rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_domains"));  							
							}else{
								delegatedDomains.addAll((ArrayList)waadAccountProps.get("WAAD_DOMAINS"));  							
							}  						
						}else {
							waadAccountProps =  DomainInfoCache.getInstance().getWAADDomainProperties(account);  						
							delegatedDomains.addAll((ArrayList)waadAccountProps.get("WAAD_DOMAINS"));
						}
					}  										  					
					accountVsValue.put(account,delegatedDomains);  					
				}
				loginIdVsValues.put(loginId,accountVsValue);  	  				 			
			} 						
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return loginIdVsValues;		
	}

    /**
     * Builds, for each technician login (or group id when objectType is "Group"), a map from each
     * delegated Office 365 account to its APPLY_OU_RESTRICTION flag as a string. On any exception
     * the partly filled result is returned as is, so callers can get fewer logins than they asked
     * for.
     */
    public static Hashtable getApplyOURestrictionForHDT(Long[] loginIds, String objectType) {

        Hashtable loginIdVsValues = new Hashtable();
        try {
            String accountDetailsMappingTable = "ADMPUsersWAADAccDetailsMapping";
            String techUniqueColumn = "LOGIN_ID";
            if (objectType.equalsIgnoreCase("Group")) {
                accountDetailsMappingTable = "ADMPGroupWAADAccDetailsMapping";
                techUniqueColumn = "GROUP_ID";
            }
            // Operator 8 is used here with an array of ids, so one query loads the mapping rows
            // for every requested id; each login's row is then picked out of that DataObject in
            // memory.
            Criteria criteria = new Criteria(Column.getColumn(accountDetailsMappingTable, techUniqueColumn), loginIds, 8);
            // Only user mappings are narrowed by TYPE_OF_DATA; group mappings are read without
            // that filter.
            if (objectType.equalsIgnoreCase("User")) {
                criteria = criteria.and(new Criteria(Column.getColumn(accountDetailsMappingTable, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            }

            DataObject dataObject = CommonUtil.getPersistence().get(accountDetailsMappingTable, criteria);

            Hashtable loginIdVsDelegatedAccounts = getDelegatedIamAppAccounts(loginIds, objectType, OFFICE_365_APPID.intValue());

            Enumeration loginIdsEnum = loginIdVsDelegatedAccounts.keys();
            while (loginIdsEnum.hasMoreElements()) {
                // Keys come from the delegated-accounts table, not from loginIds, so a requested
                // id with no delegated Office 365 account gets no entry at all.
                long loginId = (Long) loginIdsEnum.nextElement();
                ArrayList delegatedAccounts = (ArrayList) loginIdVsDelegatedAccounts.get(loginId);

                Hashtable accountVsValue = new Hashtable();
                Criteria crit = new Criteria(Column.getColumn(accountDetailsMappingTable, techUniqueColumn), loginId, 0);
                Row waadDomainRow = dataObject.getRow(accountDetailsMappingTable, crit);

                // A login with no mapping row is treated as "no OU restriction" rather than an
                // error.
                boolean applyOURestriction = (waadDomainRow == null) ? false : (Boolean) waadDomainRow.get("APPLY_OU_RESTRICTION");

                for (String account : (ArrayList<String>) delegatedAccounts) {
                    accountVsValue.put(account, String.valueOf(applyOURestriction));
                }

                // Every configured GSuite account is added with the marker "-" for each login,
                // whether or not it was delegated. Because it is put after the Office 365
                // accounts, an account name present in both lists ends up with "-".
                ArrayList gSuiteAccounts = DomainInfoCache.getInstance().getConfiguredGSuiteAccounts();
                for (String account : (ArrayList<String>) gSuiteAccounts) {
                    accountVsValue.put(account, "-");
                }

                loginIdVsValues.put(loginId, accountVsValue);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return loginIdVsValues;
    }

    /**
     * With OU-based delegation switched on, a non-zero actionId and an auth object present, the
     * check is done per action through isAuthorizedObject. Otherwise it falls back to the
     * technician's delegated OU list for the domain, and the actionId is ignored.
     */
    public static boolean isAuthorizedOU(String domainName, Long loginId, String ouName, Long actionId, ADMPAuthObject authObject) {
        Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        if (isOUDelegation && authObject != null && !actionId.equals(0L)) {
            return isAuthorizedObject(ouName, domainName, actionId, authObject, true);
        }
        return HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName);
    }

    public static boolean isAuthorizedOU(String domainName, Long loginId, String ouName) {
        ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
        return HelpdeskUtil.isAuthorizedOU(ouList, ouName);
    }

    public static boolean isAuthorizedOU(ArrayList ouList, String ouName) {
        return isAuthorizedOU(ouList, ouName, false);
    }

    /**
     * An empty OU list means the technician has no OU restriction, so every OU is allowed. By
     * default a match is a case-insensitive suffix test on the distinguished name. For example,
     * "OU=Sales,DC=corp,DC=com" is covered by "DC=corp,DC=com". With isExcludeChildOU true, only
     * an exact case-insensitive match counts.
     */
    public static boolean isAuthorizedOU(ArrayList ouList, String ouName, Boolean isExcludeChildOU) {
        if (ouList.size() == 0) {
            return true;
        }
        boolean isAuthorized = false;
        ouName = ouName.toLowerCase();
        for (String authorizedOU : (ArrayList<String>) ouList) {
            authorizedOU = authorizedOU.toLowerCase();
            if (isExcludeChildOU) {
                if (ouName.equalsIgnoreCase(authorizedOU)) {
                    isAuthorized = true;
                    break;
                }
            } else {
                // This is a plain string suffix, so any name that merely ends with the delegated
                // text is accepted as a child.
                if (ouName.endsWith(authorizedOU)) {
                    isAuthorized = true;
                    break;
                }
            }
        }

        return isAuthorized;
    }

    /**
     * Clears the login reference on this technician's removed-GUID history rows instead of
     * deleting the rows. It returns false only when the update throws.
     */
    public static boolean removeTechRequestObjectModifiedHistory(Long loginId) {
        boolean isSuccess = false;
        try {
            UpdateQuery uq = new UpdateQueryImpl("ReqMonitorTaskRemovedGUIDMap");
            uq.setUpdateColumn("LOGIN_ID", null);
            uq.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "LOGIN_ID"), loginId, 0));
            DataAccess.update(uq);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public static Hashtable getGuidVsLoginIdMapping() {
        return HelpdeskUtil.getGuidVsLoginIdMapping(null);
    }

    /**
     * Returns a map from a user's OBJECT_GUID to that user's AAALogin LOGIN_ID. A null or empty
     * loginIdList means every login is mapped.
     */
    public static Hashtable getGuidVsLoginIdMapping(ArrayList loginIdList) {
        Hashtable guidVsLoginId = new Hashtable();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            // The join is on account name alone, so the same name in two domains matches twice.
            // The domain check below keeps only the pair whose flat name resolves to the user's
            // domain.
            Join join = new Join("ADSMUserGeneralDetails", "AAALogin", new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"NAME"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("AAALogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AAALogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AAALogin", "DOMAINNAME"));

            if (loginIdList != null && loginIdList.size() > 0) {
                Criteria criteria = new Criteria(Column.getColumn("AAALogin", "LOGIN_ID"), loginIdList.toArray(), 8);
                query.setCriteria(criteria);
            }

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                String domainFlatName = (String) dataSet.getValue("DOMAINNAME");
                String domainName = (String) dataSet.getValue("DOMAIN_NAME");

                // If the flat name is unknown to the cache, the lookup yields null and the row is
                // skipped. A null DOMAIN_NAME would throw and end the loop early.
                if (domainName.equals(DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainFlatName))) {
                    Long loginId = (Long) dataSet.getValue("LOGIN_ID");
                    String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                    guidVsLoginId.put(objectGuid, loginId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block releases the data set and connection even when the query or loop
            // throws.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return guidVsLoginId;
    }

    /**
     * Returns null when the login has no matching user row. The equals check is needed because the
     * map is keyed by GUID.
     */
    public static String getGuidForTechnician(Long loginId) {
        ArrayList list = new ArrayList();
        list.add(loginId);
        Hashtable hash = getGuidVsLoginIdMapping(list);
        Set<String> keys = hash.keySet();
        for (String guid : keys) {
            Long id = (Long) hash.get(guid);
            if (id.equals(loginId)) {
                return guid;
            }
        }
        return null;
    }

    /**
     * Lists logins whose role mapping stores user credentials for this domain or for "All
     * Domains". Each entry holds LOGIN_ID, LOGIN_NAME and USER_ID.
     */
    public static ArrayList<Hashtable> getImpersonatedTechnicianList(String domainName) {
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Join join = new Join("AaaLogin", "ADMPUsersRoleMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            // The distinct on LOGIN_ID keeps a login with both a domain-specific and an "All
            // Domains" mapping from being listed twice.
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID").distinct());
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));

            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "USER_CREDENTIAL"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),
                    domainName, 0).or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),
                    "All Domains", 0)));
            query.setCriteria(criteria);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                Hashtable hash = new Hashtable();
                // Values are read by position, so they rely on the order of the select columns
                // above.
                hash.put("LOGIN_ID", (Long) dataSet.getValue(1));
                hash.put("LOGIN_NAME", (String) dataSet.getValue(2));
                hash.put("USER_ID", (Long) dataSet.getValue(3));
                list.add(hash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return list;
    }

    /**
     * The admin login, or a request with nothing to add or remove, is allowed at once. An empty
     * ACTION_AUTH list also allows everything.
     */
    public static boolean isAuthorizedToAddRemGroupsUM(String domainName, Long loginId, ArrayList<String> groupList, ArrayList<String> toBeRemovedGroupList) {
        Boolean isAuthorized = true;
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || (groupList.isEmpty() && toBeRemovedGroupList.isEmpty())) {
            return isAuthorized;
        }
        Hashtable<String, ArrayList> delegatedOUAndGroups = DomainInfoCache.getInstance().getLoginIdVsAuthorizedGroups(loginId, domainName.toLowerCase());
        ArrayList<String> actionAuth = delegatedOUAndGroups.get("ACTION_AUTH");
        if (actionAuth.isEmpty()) {
            return isAuthorized;
        }
        // Adding needs the ADDTOGROUP_UM permission and the group selection must pass the include
        // and exclude lists. Removing needs only REMGROUP_UM; removed groups are not checked
        // against the lists.
        if (!groupList.isEmpty()) {
            if (actionAuth.contains("ADDTOGROUP_UM")) {
                isAuthorized = isValidGroupSelection(delegatedOUAndGroups, groupList);
            } else {
                isAuthorized = false;
            }
        }
        if (isAuthorized && !toBeRemovedGroupList.isEmpty() && !actionAuth.contains("REMGROUP_UM")) {
            isAuthorized = false;
        }
        return isAuthorized;
    }

    /**
     * This is the user-creation variant. It follows the same rules as the modification check but
     * needs ADDTOGROUP_UC.
     */
    public static boolean isAuthorizedToAddGroupsUC(String domainName, Long loginId, ArrayList<String> fullGroupList) {
        Boolean isAuthorized = true;
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || fullGroupList.isEmpty()) {
            return isAuthorized;
        }
        Hashtable<String, ArrayList> delegatedOUAndGroups = DomainInfoCache.getInstance().getLoginIdVsAuthorizedGroups(loginId, domainName.toLowerCase());
        ArrayList<String> actionAuth = delegatedOUAndGroups.get("ACTION_AUTH");
        if (actionAuth.isEmpty()) {
            return isAuthorized;
        } else if (!actionAuth.contains("ADDTOGROUP_UC")) {
            return false;
        }

        // The null test comes after the map has already been dereferenced above, so it only
        // matters for the size check.
        if (delegatedOUAndGroups != null && delegatedOUAndGroups.size() > 0) {
            isAuthorized = isValidGroupSelection(delegatedOUAndGroups, fullGroupList);
        }
        return isAuthorized;
    }

    /**
     * Every group must pass isAuthorizedGroup on its own; the first failure rejects the whole
     * list. The admin login or an empty list always passes.
     */
    public static boolean isAuthorizedToAddGroupForSUC(String domainName, Long loginId, ArrayList<String> fullGroupList, HashMap ouAndExcludeMapForAction, Hashtable includeExcludeGroupOUMap) {
        if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && !fullGroupList.isEmpty()) {
            for (String group : fullGroupList) {
                if (!HelpdeskUtil.isAuthorizedGroup((ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"), (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"), ouAndExcludeMapForAction, loginId, group)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * OU and group exclusions are merged into one list. A group that isExcludedGroup matches
     * against any of them rejects the whole selection.
     */
    private static Boolean isGroupNotInExcludedList(ArrayList groupExcludeList, ArrayList ouExcludeList, ArrayList<String> fullGroupList) {
        ArrayList excludedOUAndGroupList = new ArrayList();
        if (groupExcludeList != null) {
            excludedOUAndGroupList.addAll(groupExcludeList);
        }
        if (ouExcludeList != null) {
            excludedOUAndGroupList.addAll(ouExcludeList);
        }
        if (excludedOUAndGroupList.size() > 0) {
            for (String group : fullGroupList) {
                if (isExcludedGroup(group, excludedOUAndGroupList)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With no include entries at all, every group counts as included. Otherwise each group must
     * match at least one included OU or group.
     */
    private static Boolean isGroupInIncludedList(ArrayList groupIncludeList, ArrayList ouIncludeList, ArrayList<String> fullGroupList) {
        ArrayList includedOUAndGroupList = new ArrayList();
        if (groupIncludeList != null) {
            includedOUAndGroupList.addAll(groupIncludeList);
        }
        if (ouIncludeList != null) {
            includedOUAndGroupList.addAll(ouIncludeList);
        }
        if (includedOUAndGroupList.size() > 0) {
            for (String group : fullGroupList) {
                if (!isAuthorizedGroup(group, includedOUAndGroupList)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Exclusions are checked before inclusions, so an excluded group is rejected even if it is
     * also included. Any exception leaves the result false.
     */
    public static Boolean isValidGroupSelection(Hashtable<String, ArrayList> delegatedOUAndGroups, ArrayList<String> fullGroupList) {
        Boolean isAuthorized = false;
        try {

            ArrayList ouIncludeList = delegatedOUAndGroups.get("INCLUDED_OU");
            ArrayList groupIncludeList = delegatedOUAndGroups.get("INCLUDED_GROUP");
            ArrayList ouExcludeList = delegatedOUAndGroups.get("EXCLUDED_OU");
            ArrayList groupExcludeList = delegatedOUAndGroups.get("EXCLUDED_GROUP");

            isAuthorized = isGroupNotInExcludedList(groupExcludeList, ouExcludeList, fullGroupList);
            if (isAuthorized) {
                isAuthorized = isGroupInIncludedList(groupIncludeList, ouIncludeList, fullGroupList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAuthorized;
    }

    /**
     * Grants the action if any one of the roles contains it. The loop does not stop at the first
     * hit.
     */
    public static boolean isAuthorizedForAction(HashSet<Long> roleList, Long actionId) {
        Boolean isAuthorizedAction = false;
        for (Long roleId : roleList) {
            HashSet<Long> actionList = ADMPRoleHandler.getRoleActions(roleId);
            if (actionList.contains(actionId)) {
                isAuthorizedAction = true;
            }
        }
        return isAuthorizedAction;
    }

    public static Hashtable getTechnicianDelegatedOUGroupMap(Long loginId, String domainName) {
        Hashtable includeExcludeGroupOUMap = new Hashtable();
        try {
            ArrayList excludedOUList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
            includeExcludeGroupOUMap.put("EXCLUDED_OU", excludedOUList);
            ArrayList excludedGroupList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE");
            includeExcludeGroupOUMap.put("EXCLUDED_GROUP", excludedGroupList);
            ArrayList includedOUList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
            ArrayList includedGroupList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "group", "INCLUDE");
            ArrayList delegatedOus = HelpdeskUtil.getOUList(domainName, loginId);
            boolean isAppendGroups = appendGroups(loginId);
            // Delegated OUs are added to the included OUs when no explicit includes exist, or when
            // explicit includes exist and appendGroups is set for the login.
            if ((!(includedOUList.isEmpty() && includedGroupList.isEmpty()) && isAppendGroups) || (includedOUList.isEmpty() && includedGroupList.isEmpty())) {
                if (delegatedOus != null && !delegatedOus.isEmpty()) {
                    includedOUList.addAll(delegatedOus);
                }
            }
            // With no delegated OUs and appendGroups set, both include lists are cleared, which
            // isGroupInIncludedList reads as no restriction.
            if (delegatedOus.isEmpty() && isAppendGroups) {
                includedGroupList = new ArrayList();
                includedOUList = new ArrayList();
            }
            includeExcludeGroupOUMap.put("INCLUDED_GROUP", includedGroupList);
            includeExcludeGroupOUMap.put("INCLUDED_OU", includedOUList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return includeExcludeGroupOUMap;

    }

    /**
     * Turns the role's allowed group actions into the ACTION_AUTH tokens that the isAuthorizedTo
     * checks look for.
     */
    public static ArrayList getTechAuthList(String domainName, Long loginId) {
        ArrayList actionAuth = new ArrayList();
        HashSet<Long> roleList = HelpdeskUtil.getRoleList(domainName, loginId);

        if (isAuthorizedForAction(roleList, FcExecuteActionConstants.userCreationAddGrpActionId)) {
            actionAuth.add("ADDTOGROUP_UC");
        }
        if (isAuthorizedForAction(roleList, FcExecuteActionConstants.userModificationAddGrpActionId)) {
            actionAuth.add("ADDTOGROUP_UM");
        }
        if (isAuthorizedForAction(roleList, FcExecuteActionConstants.userModificationRemGrpActionId)) {
            actionAuth.add("REMGROUP_UM");
        }
        return actionAuth;
    }

    /**
     * Combines the include and exclude OU and group lists with ACTION_AUTH; this is the map layout
     * the group-selection checks read.
     */
    public static Hashtable getDelegatedOUAndGroups(Long loginId, String domainName) {
        Hashtable delegatedOUAndGroups = HelpdeskUtil.getTechnicianDelegatedOUGroupMap(loginId, domainName);
        ArrayList actionAuth = getTechAuthList(domainName, loginId);
        delegatedOUAndGroups.put("ACTION_AUTH", actionAuth);
        return delegatedOUAndGroups;
    }

    /**
     * Collects login ids of Administrator-role accounts whose login domain is the flat name of the
     * given domain. On failure it returns whatever ids were gathered before the error.
     */
    public static ArrayList getAllHDTs(String domainName) {
        ArrayList loginIdList = new ArrayList();
        try {
            Long administratorRoleId = AuthUtil.getRoleId("Administrator");
            {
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
                Join join = new Join(aaaAuthorizedRoleTable, aaaAccountTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
                query.addJoin(join);
                join = new Join(aaaAccountTable, aaaLoginTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
                query.addJoin(join);
                join = new Join(aaaAccountTable, aaaAccountStatusTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
                query.addJoin(join);
                Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), administratorRoleId, 0);
                // AaaLogin stores the flat domain name, so the full DNS name is converted before
                // filtering. Unknown domain details would throw here and return an empty list.
                Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
                domainName = domainproperties.getProperty("DOMAIN_FLAT_NAME");
                crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
                query.setCriteria(crit);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                Iterator it = dataObject.getRows("AaaLogin");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    loginIdList.add((Long) row.get("LOGIN_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginIdList;
    }

	public static ArrayList getDeletedorDisabledAcc(ArrayList samAccNameList, String domainName)
	{
		ArrayList deletedorDisabledAcc = new ArrayList();
		try
		{
			String tableName = "ADSMUserGeneralDetails";
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(tableName, "IS_DELETED"));
			// Only the given names in the given domain are read. A name with no row in
			// ADSMUserGeneralDetails is never returned, so it is not treated as deleted or
			// disabled.
			Criteria crit = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), samAccNameList.toArray(), 8);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			Criteria statusCrit = new Criteria(Column.getColumn(tableName, "ACCOUNT_STATUS"), "admp.reports.user.customized_column_values.Disabled", 0);
			// The calls chain left to right, so rows match when (status Disabled AND IS_DELETED 1)
			// OR IS_DELETED 0. Every IS_DELETED 0 row is read whatever its status, and the loop
			// below sorts them.
			statusCrit = statusCrit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
			statusCrit = statusCrit.or(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 0, 0));
			crit = crit.and(statusCrit);
			query.setCriteria(crit);
			DataObject obj = CommonUtil.getPersistence().get(query);
			Iterator it = obj.getRows(tableName);
			while (it.hasNext())
			{
				Row r = (Row) it.next();
				String sAMAccName = (String) r.get("SAM_ACCOUNT_NAME");
				Integer isDeleted = (Integer) r.get("IS_DELETED");
				// IS_DELETED 0 rows still count as usable if isHDTADAccActive finds an enabled row
				// for the same name. Any other row reaching the else branch came from the Disabled
				// clause, so it is added at once.
				if (isDeleted == 0)
				{
					if (!isHDTADAccActive(sAMAccName, domainName))
					{
						deletedorDisabledAcc.add(sAMAccName);
					}
				}
				else
				{
					deletedorDisabledAcc.add(sAMAccName);
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return deletedorDisabledAcc;
	}

	/**
	 * Keeps technician logins in step with the account table for one domain. Logins whose account
	 * is deleted or disabled are forced out. Forced-out logins whose account is usable again are
	 * passed to checkAndUpdateForcedOut with TRUE. Logins in neither case are left as they are.
	 */
	public static void forceOutDeletedorDisabledAcc(String domainName)
	{
		try
		{
			logger.log(Level.INFO, "ForceOut deleted/DisabledAcc for the domain :" + domainName);
			ArrayList<String> samAccNameList = new ArrayList<String>();
			ArrayList<Long> forceOutLoginIdList = new ArrayList<Long>();
			// A null STATUS in any entry throws in the loops below and stops the whole pass.
			ArrayList<Hashtable> technicianList = getActiveAndForcedOutHDT(domainName);
			for (int i = 0; i < technicianList.size(); i++)
			{
				Hashtable hash = technicianList.get(i);
				String samAccountName = (String) hash.get("LOGIN_NAME");
				String status = (String) hash.get("STATUS");
				if (!status.equalsIgnoreCase("DEACTIVATED"))
				{
					samAccNameList.add(samAccountName);
				}
			}
			ArrayList<String> deletedorDisabledAcc = getDeletedorDisabledAcc(samAccNameList, domainName);
			// The second pass needs the full result of getDeletedorDisabledAcc first, so it cannot
			// be merged with the loop above.
			for (int i = 0; i < technicianList.size(); i++)
			{
				Hashtable hash = technicianList.get(i);
				Long loginID = (Long) hash.get("LOGIN_ID");
				String samAccountName = (String) hash.get("LOGIN_NAME");
				String status = (String) hash.get("STATUS");
				// Already forced-out accounts are skipped so they are not forced out a second
				// time.
				if (deletedorDisabledAcc.contains(samAccountName) && !status.equalsIgnoreCase("FORCEDOUT"))
				{
					forceOutLoginIdList.add(loginID);
				}
				else if (!deletedorDisabledAcc.contains(samAccountName) && status.equalsIgnoreCase("FORCEDOUT"))
				{
					TechnicianDataHandler.checkAndUpdateForcedOut(loginID, Boolean.TRUE);
				}
			}
			// forcedOutHDT is called only when there is at least one login to force out.
			if (forceOutLoginIdList.size() > 0)
			{
				logger.log(Level.INFO, "User Account deleted and going to forcedout : " + forceOutLoginIdList);
				forcedOutHDT(forceOutLoginIdList);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns TRUE for the built-in "ADManager Plus Authentication" domain without a query.
	 * Otherwise it returns TRUE only for a row with the Enabled status and IS_DELETED 1. Any
	 * exception, including a null domainName, gives FALSE.
	 */
	public static Boolean isHDTADAccActive(String userName, String domainName)
	{
		Boolean isHDTAccActive = Boolean.FALSE;
		try
		{
			if (domainName.equalsIgnoreCase("ADManager Plus Authentication"))
			{
				return Boolean.TRUE;
			}
			String tableName = "ADSMUserGeneralDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), userName, 0);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			Criteria statusCrit = new Criteria(Column.getColumn(tableName, "ACCOUNT_STATUS"), "admp.reports.user.customized_column_values.Enabled", 0);
			statusCrit = statusCrit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
			crit = crit.and(statusCrit);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if (!obj.isEmpty())
			{
				isHDTAccActive = Boolean.TRUE;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isHDTAccActive;
	}

	/**
	 * Each entry is a Hashtable holding LOGIN_ID (Long), LOGIN_NAME and STATUS. Only NEW, ACTIVE
	 * and FORCEDOUT logins are listed, sorted by LOGIN_ID ascending.
	 */
	public static ArrayList<Hashtable> getActiveAndForcedOutHDT(String domainName)
	{
		ArrayList<Hashtable> list = new ArrayList<Hashtable>();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			Table aaaLoginTable = Table.getTable("AaaLogin");
			Table aaaAccountTable = Table.getTable("AaaAccount");
			Table aaaAccountStatusTable = Table.getTable("AaaAccountStatus");
			SelectQuery query = new SelectQueryImpl(aaaLoginTable);
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaAccountStatus", "STATUS"));
			Join join = new Join(aaaLoginTable, aaaAccountTable, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
			query.addJoin(join);
			join = new Join(aaaAccountTable, aaaAccountStatusTable, new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1);
			query.addJoin(join);
			Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
			// AaaLogin is filtered by the domain's DOMAIN_FLAT_NAME, not the name passed in, so
			// the parameter is overwritten here. If no domain details are found, the exception
			// ends the query and an empty list is returned.
			domainName = domainproperties.getProperty("DOMAIN_FLAT_NAME");
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0);
			query.addSortColumn(new SortColumn("AaaLogin", "LOGIN_ID", true));
			crit = crit.and(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"), new String[] { "NEW", "ACTIVE", "FORCEDOUT" }, 8));
			query.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next())
			{
				Hashtable<String, Object> hash = new Hashtable<String, Object>();
				hash.put("LOGIN_ID", (Long) dataSet.getValue("LOGIN_ID"));
				hash.put("LOGIN_NAME", (String) dataSet.getValue("NAME"));
				hash.put("STATUS", (String) dataSet.getValue("STATUS"));
				list.add(hash);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and failure alike, so the data set and connection are closed in both
			// cases.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return list;
	}

	// If the passed OU is not found, its parent OU is checked in the DB
	public static Properties getDomainControllerForOU(String ouName, String domainName)
	{
		DataObject dataObject = null;
		ArrayList dcList = new ArrayList();
		Properties dcInfoProp = new Properties();
		String ouNameTemp = ouName;
		String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
		try
		{
			Table dcMappedTable = Table.getTable("ADSMOUMappedDCs");
			Table ouTable = Table.getTable("ADSMOUMapping");
			SelectQuery query = new SelectQueryImpl(ouTable);
			Criteria criteria = new Criteria(Column.getColumn("ADSMOUMapping", "DOMAIN_NAME"), domainName, 0);
			query.setCriteria(criteria);
			// All mappings for the domain are loaded once. Each step up the chain then filters
			// this DataObject in memory instead of querying again.
			query.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(query);
			criteria = new Criteria(Column.getColumn("ADSMOUMapping", "OU_DISTINGUISHED_NAME"), ouName, 0);
			Row r = dataObject.getRow("ADSMOUMapping", criteria);
			boolean isSubOuSearched = false;
			while (r == null && !ouNameTemp.equalsIgnoreCase(defaultNamingContext))
			{
				String newOuName = StrUtil.getContainerDNFromDN(ouNameTemp);
				criteria = new Criteria(Column.getColumn("ADSMOUMapping", "OU_DISTINGUISHED_NAME"), newOuName, 0);
				r = dataObject.getRow("ADSMOUMapping", criteria);
				isSubOuSearched = true;
				ouNameTemp = newOuName;
				// Stops after the naming context itself has been checked, so the walk never goes
				// above the domain root.
				if (newOuName.equalsIgnoreCase(defaultNamingContext) || ouName == null || ouName.equals(""))
				{
					break;
				}
			}
			if (r != null)
			{
				boolean isInherited = (Boolean) r.get("IS_INHERIT_TO_CHILD");
				if (isInherited && isSubOuSearched)
				{
					dcInfoProp.put("isInherited", isInherited);
					dcInfoProp.put("dcList", new ArrayList());
					dcInfoProp.put("parentOU", ouNameTemp);
					return dcInfoProp;
				}
				// A mapped DC list is read only for an exact match. A parent that does not inherit
				// contributes nothing.
				if (!isSubOuSearched)
				{
					query = new SelectQueryImpl(dcMappedTable);
					criteria = new Criteria(Column.getColumn("ADSMOUMappedDCs", "MAPPED_OU_ID"), r.get("UNIQUE_ID"), 0);
					query.setCriteria(criteria);
					query.addSelectColumn(Column.getColumn(null, "*"));
					query.addSortColumn(new SortColumn(Column.getColumn("ADSMOUMappedDCs", "PRIORITY_ID"), true));
					dataObject = CommonUtil.getPersistence().get(query);
					if (!dataObject.isEmpty())
					{
						Row row;
						for (Iterator it = dataObject.getRows("ADSMOUMappedDCs"); it.hasNext();)
						{
							row = (Row) it.next();
							dcList.add((String) row.get("DC_NAME"));
						}
					}
					dcInfoProp.put("isInherited", isInherited);
					dcInfoProp.put("dcList", dcList);
					dcInfoProp.put("parentOU", ouNameTemp);
					return dcInfoProp;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return dcInfoProp;
	}

	/**
	 * Maps each id to a list of its SHARE_PATH values. Ids with no shares have no key. For
	 * GROUP_DATA the ids are matched against GROUP_ID and TYPE_OF_DATA is not filtered. For other
	 * types they are matched against LOGIN_ID with TYPE_OF_DATA equal to typeOfData.
	 */
	public static Hashtable getDelegatedSharesForTech(Long[] loginIds, Integer typeOfData)
	{
		Hashtable sharesHash = new Hashtable();
		String shareTableName = (typeOfData == DelegationUtil.GROUP_DATA) ? "ADMPGroupShareMap" : "ADMPUsersShareMap";
		try
		{
			String columnName = "LOGIN_ID";
			if (typeOfData == DelegationUtil.GROUP_DATA)
			{
				columnName = "GROUP_ID";
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(shareTableName));
			Criteria criteria = new Criteria(Column.getColumn(shareTableName, columnName), loginIds, 8);
			if (typeOfData != DelegationUtil.GROUP_DATA)
			{
				criteria = criteria.and(new Criteria(Column.getColumn(shareTableName, "TYPE_OF_DATA"), typeOfData, 0));
			}
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(shareTableName, "UNIQUE_SHARE_ID"));
			query.addSelectColumn(Column.getColumn(shareTableName, "SHARE_PATH"));
			query.addSelectColumn(Column.getColumn(shareTableName, columnName));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty())
			{
				Row row;
				ArrayList sharesList;
				for (Iterator iterator = dataObject.getRows(shareTableName); iterator.hasNext();)
				{
					row = (Row) iterator.next();
					Long loginId = (Long) row.get(columnName);
					if (sharesHash.containsKey(loginId))
					{
						sharesList = (ArrayList) sharesHash.get(loginId);
						sharesList.add((String) row.get("SHARE_PATH"));
					}
					else
					{
						sharesList = new ArrayList();
						sharesList.add((String) row.get("SHARE_PATH"));
						sharesHash.put(loginId, sharesList);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sharesHash;
	}

	/**
	 * Result keys are department, distinguishedName and manager. Each key is set only when the
	 * stored value is present and not the "-" placeholder. Only rows with IS_DELETED 1 are
	 * considered, for both the technician and the manager.
	 */
	public static Properties getTechnicianDetails(String samAccountName, String domainName, ArrayList attributeList)
	{
		String baseTable = "ADSMUserGeneralDetails";
		Properties prop = new Properties();
		try
		{
			String managerDN = null;
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
			query.addSelectColumn(Column.getColumn(baseTable, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(baseTable, "DEPARTMENT"));
			query.addSelectColumn(Column.getColumn(baseTable, "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn(baseTable, "MANAGER"));
			query.addSelectColumn(Column.getColumn(baseTable, "MANAGER_DN"));
			query.addSelectColumn(Column.getColumn(baseTable, "SAM_ACCOUNT_NAME"));
			query.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID"));
			Criteria crit = new Criteria(Column.getColumn(baseTable, "DOMAIN_NAME"), domainName, 0);
			crit = crit.and(new Criteria(Column.getColumn(baseTable, "IS_DELETED"), 1, 0));
			crit = crit.and(new Criteria(Column.getColumn(baseTable, "SAM_ACCOUNT_NAME"), samAccountName, 0));
			query.setCriteria(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(baseTable);
				String dept = (String) row.get("DEPARTMENT");
				if (dept != null && !dept.equals("-"))
				{
					prop.setProperty("department", dept);
				}
				String dn = (String) row.get("DISTINGUISHED_NAME");
				if (dn != null && !dn.equals("-"))
				{
					prop.setProperty("distinguishedName", dn);
				}
				managerDN = (String) row.get("MANAGER_DN");
			}
			// The manager is found by looking up MANAGER_DN as a DISTINGUISHED_NAME in the same
			// domain. Its SAM_ACCOUNT_NAME is stored, not the DN.
			if (managerDN != null)
			{
				crit = new Criteria(Column.getColumn(baseTable, "DOMAIN_NAME"), domainName, 0);
				crit = crit.and(new Criteria(Column.getColumn(baseTable, "IS_DELETED"), 1, 0));
				crit = crit.and(new Criteria(Column.getColumn(baseTable, "DISTINGUISHED_NAME"), managerDN, 0));
				// This reuses the first query's select columns and replaces only its criteria.
				query.setCriteria(crit);
				dataObject = CommonUtil.getPersistence().get(query);
				if (!dataObject.isEmpty())
				{
					Row row = dataObject.getFirstRow(baseTable);
					String manager = (String) row.get("SAM_ACCOUNT_NAME");
					if (manager != null && !manager.equals("-"))
					{
						prop.setProperty("manager", manager);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return prop;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Hashtable getDelegatedRoleDetails(Hashtable<Long,Long> mgmtVsParentAction,ArrayList parentIds,Hashtable parentIdVsName,Long[] loginIds,AdventNetResourceBundle rb)  {
		Hashtable loginIdVsDomainValues = new Hashtable();
		try {
			Hashtable tempLoginIdVsDomainValues = new Hashtable();
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("ADMPUsersRoleMapping"));
			Join join1 = new Join("ADMPUsersRoleMapping",
					"ADMPRolePermissions", new String[] { "ADMP_ROLE_ID" },
					new String[] { "ADMP_ROLE_ID" }, 1);
			Join join2 = new Join("ADMPRolePermissions", "ADMPActionDetails",
					new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1);
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIds, 8);

			crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping","TYPE_OF_DATA"), DelegationUtil.USER_DATA,0));
			crit = crit.and(new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentIds.toArray(new Long[parentIds.size()]), 8));
			query.addJoin(join1);
			query.addJoin(join2);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator ite = dataObject.getRows("ADMPUsersRoleMapping");
				while (ite.hasNext()) {
					Row row = (Row) ite.next();
					Long loginId = (Long)row.get("LOGIN_ID");
					String domainName = (String)row.get("ADMP_DOMAIN_NAME");
					Long roleId = (Long)row.get("ADMP_ROLE_ID");
					Long mapping_id = (Long)row.get("ROLE_OU_MAPPING_ID");
					Iterator it = dataObject.getRows("ADMPRolePermissions", new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleId, 0)) ;
					while(it.hasNext()){
					Row r = (Row)it.next();
					Long actionId = (Long)r.get("ACTION_ID");
					Row r1 = dataObject.getRow("ADMPActionDetails", new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
					Long parentId = (Long)r1.get("PARENT_ID");
					String actionName = rb.getString((String)r1.get("ACTION_NAME"));
					// Actions listed in POPUP_REJECT_ACTION_IDS are skipped, but the ACTION_NAME
					// lookup above has already run for them.
					if(Arrays.asList(DelegationUtil.POPUP_REJECT_ACTION_IDS).contains(actionId))
						continue;
					if (tempLoginIdVsDomainValues.get(loginId) == null)
						tempLoginIdVsDomainValues.put(loginId, new Hashtable());
					Hashtable domainVsValues = (Hashtable)tempLoginIdVsDomainValues.get(loginId);
					if (domainVsValues.get(domainName) == null)
						domainVsValues.put(domainName, new ArrayList());
					ArrayList mgmtVsValueList = (ArrayList)domainVsValues.get(domainName);
					try{	
						// Probes whether slot mapping_id-1 already exists. ROLE_OU_MAPPING_ID is
						// used as a 1-based index into this list, so an id of 3 reads index 2.
						mgmtVsValueList.get(Integer.parseInt(mapping_id.toString()) -1);
					}
						catch (IndexOutOfBoundsException ie) {
							// If the list is well short of the slot, pads it with mapping_id new
							// tables inserted at positions 0 to mapping_id-1. Example: an empty
							// list and mapping_id 3 become three entries, so get(2) then succeeds.
							// Otherwise it inserts a single table at the slot, which needs size to
							// be at least mapping_id-1 or add throws.
							if(mgmtVsValueList.size() < mapping_id-1){
								for(int i= 0 ;i <  mapping_id ; i++)
									mgmtVsValueList.add(i, new Hashtable());
							}
							else
								mgmtVsValueList.add(Integer.parseInt(mapping_id.toString()) -1,new Hashtable());
						}
					Hashtable mgmtVsValue = (Hashtable)mgmtVsValueList.get(Integer.parseInt(mapping_id.toString()) -1);
					// Translates the action's parent to a management key. If the parent is missing
					// from mgmtVsParentAction, the key is null and the Hashtable put below throws
					// NullPointerException. The outer catch then ends the whole build.
					Long mgmtId = mgmtVsParentAction.get(parentId);
					if(mgmtVsValue.get(mgmtId) == null)
						mgmtVsValue.put(mgmtId, "");
					String value = (String)mgmtVsValue.get(mgmtId);
					// Each value is a list of localized action names, each one followed by ", ". A
					// name is appended only if the string does not already contain it, so
					// duplicates are dropped by substring match.
					if(value.equals(""))
						value =  rb.getString(actionName) +  ", ";
					else{
					if(!value.contains(rb.getString(actionName)))
					value += rb.getString(actionName) + ", ";
					}
					mgmtVsValue.put(mgmtId, value);
				}
			}
				
				// Builds an entry for every requested loginId, even those with no matching rows,
				// so callers always get a table per id. The entry for an id with no rows is empty.
				for(Long loginId : loginIds) {
					Hashtable domainVsValues = (Hashtable)tempLoginIdVsDomainValues.get(loginId);
					loginIdVsDomainValues.put(loginId, new Hashtable());
					Hashtable finalDomainVsValue = (Hashtable)loginIdVsDomainValues.get(loginId);
					if(domainVsValues !=null){
						for( Object domain : domainVsValues.keySet()) {
							ArrayList mgmtVsValueList = (ArrayList)domainVsValues.get(domain.toString());
							if (finalDomainVsValue.get(domain.toString()) == null)
								finalDomainVsValue.put(domain.toString(), new ArrayList());
							ArrayList finalValueList = (ArrayList)finalDomainVsValue.get(domain.toString());
							for( int i = 0 ; i < mgmtVsValueList.size() ; i++) {
								Hashtable mgmtVsValue = (Hashtable)mgmtVsValueList.get(i);
								try{	
									finalValueList.get(i);
								}
								catch (IndexOutOfBoundsException ie) {
									// Grows finalValueList in step with the source list. Because i
									// counts up from 0, the slot added is always at the end.
									finalValueList.add(i,new Hashtable());
								}
								Hashtable finalValue = (Hashtable)finalValueList.get(i );
								if( finalValue == null )
									finalValue = new Hashtable();
								for( Object key : mgmtVsValue.keySet()) {
									String value = (String)mgmtVsValue.get(key);
									// Strips the trailing ", " from the joined names. For example,
									// "Reset, Unlock, " becomes "Reset, Unlock". The key is
									// localized through parentIdVsName, which must hold every
									// management key used.
									finalValue.put(rb.getString((String)parentIdVsName.get(key)), value.substring( 0 , value.length()-2));
								}
							}
						} 
					}
				}	
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return loginIdVsDomainValues;
	}	

	/**
	 * Maps each login id to a table with "fullName" (run through the resource bundle) and
	 * "domainName". It relies on every login row having a matching AaaUser row, or getRow returns
	 * nothing and the loop ends in the catch.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Hashtable< Long , Hashtable> getLoginIdvsName(AdventNetResourceBundle rb){
		Hashtable loginIdvsName = new Hashtable();
		try{
			Table baseTable = Table.getTable("AaaLogin");
			Table userTable = Table.getTable("AaaUser");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, userTable, new String []{"USER_ID"}, new String []{"USER_ID"}, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("AaaLogin");
			while(it.hasNext()){
				Row row = (Row) it.next();
				Long loginId = (Long)row.get("LOGIN_ID");
				Long userId = (Long)row.get("USER_ID");
				String domainName = (String)row.get("DOMAINNAME");
				Row userTableRow = dataObject.getRow("AaaUser",new Criteria(Column.getColumn("AaaUser", "USER_ID"),userId,0));
				String fullName = (String)userTableRow.get("FULL_NAME");
				Hashtable hash = new Hashtable();
				hash.put("fullName", rb.getString(fullName));
				hash.put("domainName", domainName);
				loginIdvsName.put(loginId, hash);
			}
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return loginIdvsName;
	}

	/**
	 * Maps every login id to "DOMAIN\NAME". It returns an empty map on no rows or on error.
	 */
	public static HashMap<Long, String> getLoginIdVsSamMap() {
		HashMap< Long, String > loginIdVsName = new HashMap<Long, String>();
		try {
			Table table = Table.getTable("AaaLogin");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(new Column("AaaLogin", "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(dataObj != null && !dataObj.isEmpty()) {
				Iterator itr = dataObj.getRows("AaaLogin");
				while(itr.hasNext()) {
					Row r = (Row) itr.next();
					Long loginId = (Long) r.get("LOGIN_ID");
					String technicianName = (String) r.get("NAME");
					String domainName = (String) r.get("DOMAINNAME");
					loginIdVsName.put(loginId, domainName+"\\"+technicianName); 
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return loginIdVsName;
	}

	/**
	 * Maps helpdesk group ids to group names by matching OBJECT_GUID.
	 */
	public static HashMap<Long,String> getGroupIdVsNameMap(){
		HashMap<Long,String> groupIdVsName=new HashMap<Long,String>();
		try {
			Table table=Table.getTable("ADMPGroupBasedHDT");
			SelectQuery sq=new SelectQueryImpl(table);
			sq.addJoin(new Join("ADMPGroupBasedHDT", "ADSMGroupGeneralDetails", new String [] {"OBJECT_GUID"}, new String [] {"OBJECT_GUID"}, 1));
			sq.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
			sq.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator iterator = dataObject.getRows("ADMPGroupBasedHDT");
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				Long groupId = (Long)row.get("GROUP_ID");
				String objectGuid = (String)row.get("OBJECT_GUID");
				Row baseTableRow = dataObject.getRow("ADSMGroupGeneralDetails", new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), objectGuid, 0));
				String groupName = (String)baseTableRow.get("GROUP_NAME");
				groupIdVsName.put(groupId,groupName);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return groupIdVsName;
	}

	/**
	 * Returns "DOMAIN\NAME" for one login, or null if none is found or the query fails.
	 */
	public static String getSamAccName(Long loginId) {
		try {
			Table table = Table.getTable("AaaLogin");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(new Column("AaaLogin", "*"));
			Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, 0);
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!(dataObj == null || dataObj.isEmpty())) {
				Row r = dataObj.getFirstRow("AaaLogin");
				String technicianName = (String) r.get("NAME");
				String domainName = (String) r.get("DOMAINNAME");
				return domainName+"\\"+technicianName;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns -1 when no login matches. If several rows match, the last one iterated wins.
	 */
	public static Long getHDTLoginId(String samAccountName,String domainName) {
		Long loginId = -1L;
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), samAccountName, 0);
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", crit);
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("AaaLogin");
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					loginId = (Long)row.get("LOGIN_ID");
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return loginId;
	}

	public static Hashtable<Long, String> getEmailIdsOfTechniciansFromAaaUser(ArrayList<Long> loginIds) {
		Hashtable<Long, String> loginIdVsEmailId = new Hashtable<Long, String>();
		try {
			Table baseTable = Table.getTable("AaaLogin");
			Table joinTable = Table.getTable("AaaUser");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2);
			query.addJoin(join);

			// Criteria comparator 8 matches the column against the array of ids. The same
			// comparator 8 is used elsewhere in this file for id lists.
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(new Long[loginIds.size()]),8);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USERID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ADDRESS"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator rows = dataObject.getRows("AaaLogin");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					Long loginIdCurr = (Long)row.get("LOGIN_ID");
					// The admin login takes its email from getAdminEmailAddress instead of
					// AaaUser. It is left out of the result when that address is null or empty.
					if(loginIdCurr.equals(CommonUtil.ADMIN_LOGIN_ID)){
						String adminEmailId=getAdminEmailAddress();
						if(adminEmailId!=null && !adminEmailId.isEmpty()) {
							loginIdVsEmailId.put(loginIdCurr, adminEmailId);
						}
						continue;
					}
					Long userId = (Long)row.get("USER_ID");
					Row row1 = dataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser","USER_ID"), userId, 0));
					if (row1.get("EMAIL_ADDRESS") != null) {
						loginIdVsEmailId.put(loginIdCurr, (String) row1.get("EMAIL_ADDRESS"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginIdVsEmailId;
	}

	/**
	 * Signs out ACTIVE sessions, either all sessions of the current login except the current one,
	 * or the given keys. When isOnlyForCurrentLogin is set, the given keys are limited to the
	 * current login. Both criteria that use loginId and currentSessionKey depend on request being
	 * non-null.
	 */
	public static JSONObject signOutTechnicians(HttpServletRequest request, Long[] sessionKeys, boolean isSignOutOtherSessions,
			boolean isOnlyForCurrentLogin) {
		JSONObject responseObj = new JSONObject();
		// Bit flags: 1 signed out, 2 already signed out, 4 local error, 8 cluster error
		Integer status = 0;
		try {
			Long loginId = null;
			Long currentSessionKey = null;
			if (request != null) {
				HttpSession currentSession = request.getSession();
				loginId = (Long) currentSession.getAttribute("ADMP_SESSION_LOGIN_ID");
				currentSessionKey = (Long) currentSession.getAttribute("sessionKey");
			}

			SelectQuery sq = new SelectQueryImpl(Table.getTable(ActiveSessionDataSource.ADMPHDTLogonAudit));
			sq.addJoin(new Join(ActiveSessionDataSource.ADMPHDTLogonAudit, "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));

			sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY"));
			sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"));
			sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "NODE_NAME"));

			Criteria criteria = new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"), "ACTIVE", 0);
			if (isSignOutOtherSessions) {
				// Comparator 1 excludes the caller's own session, so the current user stays signed
				// in.
				criteria = criteria.and(new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY"), currentSessionKey, 1));
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
			}
			else {
				criteria = criteria.and(new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY"), sessionKeys, 8));
				if (isOnlyForCurrentLogin) {
					criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
				}
			}
			sq.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(sq);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows(ActiveSessionDataSource.ADMPHDTLogonAudit);
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					Long sessionKey = (Long)row.get("SESSION_KEY");
					String nodeName = (String)row.get("NODE_NAME");
					// Sessions owned by another cluster node are signed out by messaging that
					// node. The returned status bits are merged into the local status. A null
					// NODE_NAME makes the equals call throw, which sets bit 4.
					if(ClusterUtil.isClusteringEnabled() && !nodeName.equals(ClusterUtil.getCurrNodeName())) {
						Integer signOutStatus = signOutTechnicianInCluster(nodeName, sessionKey);
						status |= signOutStatus;
					}
					else {
						// Bit 1 means the session was invalidated. Bit 2 means it was already
						// gone.
						if(HDTApi.getInstance().invalidateSession(sessionKey)) status |= 1;
						else status |= 2;
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			status |= 4;
		}
		
		// Cluster errors take precedence over local errors, and both take precedence over success.
		// Each error message names partial failure when bit 1 is also set. The values put in
		// "message" are resource keys, not display text.
		if( (status & 8)==8) {
			responseObj.put("status", "error");
			if( (status & 1)==1) responseObj.put("message", "admp.deleg.session.text.few_errors_contact_admin");
			else responseObj.put("message", "admp.deleg.session.text.errors_contact_admin");
		}
		else if( (status & 4)==4) {
			responseObj.put("status", "error");
			if( (status & 1)==1) responseObj.put("message", "admp.deleg.session.text.few_errors");
			else responseObj.put("message", "admp.deleg.session.text.errors");
		}
		else if( (status & 1)==1) {
			responseObj.put("status", "success");
			responseObj.put("message", "admp.deleg.session.text.successfully_signout");
		}
		else if( (status & 2)==2) {
			responseObj.put("status", "success");
			responseObj.put("message", "admp.deleg.session.text.already_signout");
		}
		else {
			responseObj.put("status", "success");
			responseObj.put("message", "admp.deleg.session.text.successfully_signout");
		}
		
		return responseObj;
	}

	/**
	 * Returns the remote node's status bits, or 8 on any failure. It returns 0 without sending
	 * anything when nodeName is null or is the current node.
	 */
	public static Integer signOutTechnicianInCluster(String nodeName, Long sessionKey) {
		Integer status = 0;
		try {
			if(nodeName !=null && !nodeName.equals(ClusterUtil.getCurrNodeName())) {
				logger.log(Level.INFO, "Signing Out technician "+sessionKey+" in node "+nodeName);
				JSONObject data = new JSONObject();
				data.put("SESSION_KEY", sessionKey);
				// The reply from sendMessage is cast to Integer. A reply of another type throws
				// and is reported as 8.
				status = (Integer) ClusterUtil.getClusterInstance().sendMessage(nodeName, "ADMP_SIGNOUT_TECHINICAN", data);
				logger.log(Level.FINE, "Signed Out technician "+sessionKey+" in node "+nodeName);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while sigining Out. See serverout logs!!");
			status = 8;
		}
		return status;
	}

    public static boolean isUserAlreadyLoggedIn(Long userId){
        try
        {
            final SelectQuery sq = new SelectQueryImpl(Table.getTable(ActiveSessionDataSource.ADMPHDTLogonAudit));
            sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY"));
            sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "USER_ID"));
            sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"));
            Criteria c1 = new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "USER_ID"), userId, 0);
            c1 = c1.and(new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"), "ACTIVE", 0));
            sq.setCriteria(c1);
            final DataObject dataObject = DataAccess.get(sq);
            if(dataObject != null && !dataObject.isEmpty()){
                final Iterator iterator = dataObject.getRows(ActiveSessionDataSource.ADMPHDTLogonAudit);
                Long sessionKey = null;
                while(iterator.hasNext()){
                    final Row row = (Row) iterator.next();
                    sessionKey = (Long) row.get("SESSION_KEY");
                    // An ACTIVE row in the audit table is not enough on its own. The session key
                    // must also be live in HDTApi, and the first live one returns true.
                    if(HDTApi.getInstance().isSessionActive(sessionKey)){
                        return true;
                    }
                }
                return false;
            }else{
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static Integer getCountOfActiveSessions(Long loginId, boolean isLoginCheck){
        Integer count = 0;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable(ActiveSessionDataSource.ADMPHDTLogonAudit));
            Column col = Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY");
            // Distinct session keys are counted, so several audit rows for one session count once.
            // A failure leaves the count at 0.
            Column countColumn = col.distinct();
            query.addSelectColumn(countColumn.count());
            query.addJoin(new Join(ActiveSessionDataSource.ADMPHDTLogonAudit, "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
            Criteria criteria = new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"), "ACTIVE", 0);
            // Without the login check, every active session of all technicians is counted and
            // loginId is ignored.
            if(isLoginCheck){
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
            }
            query.setCriteria(criteria);
            count = DBUtil.getCount(query);            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public static boolean isAllOUsDelegated(String domainName, HashMap map){
        if(map == null){
            return false;
        } else if(map.isEmpty()) {
            // An empty map is taken as full delegation. Only a null map returns false before any
            // lookup.
            return true;
        } else {
            String dNC = DomainUtil.getDefaultNamingContext(domainName);
            ArrayList delegatedOUs = new ArrayList<String>(map.keySet());
            delegatedOUs = DirectoryObjectUtil.getParentOUs(delegatedOUs);
            // After collapsing to top-most parents, delegation covers everything only if the
            // single remaining DN is the domain's default naming context.
            if(delegatedOUs.size() == 1 && delegatedOUs.contains(dNC)){
                return true;
            }else{
                return false;
            }
        }
    }

    public static boolean isSettingsEnabledForHDT(Long loginId, String settingName){
        boolean res = false;
        // The admin login bypasses stored settings and is always enabled. This needs a non-null
        // loginId, or equals throws outside the try.
        if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
            return true;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersAdvancedSettings", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersAdvancedSettings", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersAdvancedSettings", "SETTING_NAME"), settingName, 0));    
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersAdvancedSettings", criteria);
            Iterator it = dataObject.getRows("ADMPUsersAdvancedSettings");
            while(it.hasNext()){
                Row row = (Row) it.next();
                // If several rows match, the last one read decides. No row or a failure leaves the
                // result false.
                res = Boolean.parseBoolean((String)row.get("SETTING_VAL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;        
    }

    public static Hashtable<String,ArrayList<String>> getLinkedADDomainVsGAppsAccount()
	{
        DataSet dataSet = null;
        Connection connection = null;
        Hashtable<String,ArrayList<String>> adVsGapps = new Hashtable<String, ArrayList<String>>();
          
        try {
            String waadDomainConfTable ="ADSMWAADDomainConfiguration";
            String waadDomainLinkedTable="ADSMWAADADDomainLinkDetails";
            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(waadDomainConfTable));
            // Join across table
            selectQuery.addJoin(new Join(waadDomainConfTable,
                                        waadDomainLinkedTable,
                                        new String[]
            {"WAAD_DOMAIN_ID"}
            , new String[]
            {"WAAD_DOMAIN_ID"},
            2));
            // Add criteria
            selectQuery.setCriteria(new Criteria(Column.getColumn(waadDomainLinkedTable,"IAMAPP_ID"),Integer.valueOf(2),0));		
		//select all columns
		    selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(selectQuery, connection);
		    // Rows are grouped per AD domain, so one domain can map to several tenant ids in row
		    // order.
		    while(dataSet.next()){
			    String adDomainName = (String)dataSet.getValue("AD_DOMAIN_NAME");
                  String gAppsAccountID = (String)dataSet.getValue("WAAD_TENANT_ID");
                  ArrayList<String> linkedAccounts;
                  if(adVsGapps.containsKey(adDomainName)){
                        linkedAccounts= adVsGapps.get(adDomainName);
                  }else{
                        linkedAccounts= new ArrayList<String>();
                  }
                  linkedAccounts.add(gAppsAccountID);
                  adVsGapps.put(adDomainName, linkedAccounts);
		    }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            // The data set and connection are closed here even when the query fails. In that case
            // the map holds whatever was collected so far.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return adVsGapps;
    
    }

    public static ArrayList getDelegatedGPOList(String domainName, Long loginId, Long actionId, ADMPAuthObject admpAuthObject){
        ArrayList gpoList = new ArrayList();
        try{
            ArrayList ouList;
            HashMap ouAndExcludeMap = null;
            Boolean isPrivileged = true;
            boolean extendedOUList = false;
            
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && (actionId != null) && (actionId != 0L)) {
                ouAndExcludeMap =  getDelegatedOUAndExcludeMapForAction(domainName, actionId, admpAuthObject);
                ouList = new ArrayList();
                if(ouAndExcludeMap != null){
                    for(Object dn : ouAndExcludeMap.keySet()){
                        // The flag stays true only while every delegated OU maps to false, meaning
                        // none has exclusions. One excluded OU disables the parent-OU reduction
                        // below, so nested OUs with exclusions are kept separate.
                        isPrivileged = isPrivileged & !(Boolean) ouAndExcludeMap.get(dn);
                        ouList.add(dn);
                    }
                }
            } else {
                ouList = getOUList(domainName, loginId);
            }
            if(isPrivileged){
                ouList = DirectoryObjectUtil.getParentOUs(ouList);
            }
            // When the scope reduces to just the domain root, it is emptied, and getGPOListDO
            // receives an empty OU list instead of the root DN.
            if(ouList != null && ouList.size() == 1 && ouList.contains(DomainUtil.getDefaultNamingContext(domainName))){
                ouList.remove(0);
            }
            if((ouList != null) && (ouList.size() > 0 )) {
                 // Convert the list of DN to GUID
                 ouList = OUUtil.getOUGUIDListFromDN(ouList, domainName, ouAndExcludeMap, extendedOUList);
            }
            DataObject dataObject = null;
		    dataObject = GPOMgmtHandler.getGPOListDO(domainName, -1, 0, null, null, true, new JSONObject(),ouList);
            Iterator iter = dataObject.getRows("ADSMGPODetails");
            while(iter.hasNext()){
            		Row row = (Row) iter.next();
					gpoList.add((String)row.get("GPO_DN"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return gpoList;
    }

    public static void updateTechIdsInGroups(JSONArray HDTArray ){
        ArrayList<Long> HDTLoginIdsFromGroup = new ArrayList<>();
        JSONArray selectedTechFromGroup = new JSONArray(); 
        ArrayList<Integer> indexList = new ArrayList<Integer>();
        for(int indx=0;indx<HDTArray.length();indx++){ 
            // Only string entries of the form "Group_<id>" are expanded. Numeric login ids pass
            // through untouched, and the text after the first underscore must parse as a long or
            // the whole call throws.
            if((HDTArray.get(indx) instanceof String) && HDTArray.getString(indx).startsWith("Group_")){
                Long groupId = Long.parseLong(HDTArray.getString(indx).split("_")[1]);
                HDTLoginIdsFromGroup = ADMPGroupDelegationUtil.getLoginIdsForGroupId(groupId);
                if(HDTLoginIdsFromGroup.size() > 0){
                    indexList.add(indx);
                    for(int i=0; i<HDTLoginIdsFromGroup.size();i++){
                        // Duplicates are suppressed only among ids gathered from groups. An id
                        // that already appears directly in the array can end up listed twice after
                        // putAll.
                        if(!(selectedTechFromGroup.toList().contains(HDTLoginIdsFromGroup.get(i)))){
                            selectedTechFromGroup.put(HDTLoginIdsFromGroup.get(i));
                        }
                    }
                } else{
                    // A group with no members is still removed from the array, so it contributes
                    // nothing.
                    indexList.add(indx);
                }
            } 
        }
        for(int i=0; i<indexList.size(); i++){
            // Each earlier removal shifts later elements left by one, so the i-th recorded index
            // is reduced by i. For example, recorded indices 1 and 3 remove position 1, then
            // position 3 - 1 = 2. This depends on indexList being in ascending order, which the
            // forward scan guarantees.
            int j = indexList.get(i) - i;
            HDTArray.remove(j);
        }
        if(selectedTechFromGroup.length() >0){
            // Group members are appended after the remaining direct entries, so their original
            // positions are not kept.
            HDTArray.putAll(selectedTechFromGroup);
        }
    }

    public static ArrayList getDelegatedOUGuidListForAction(String domainName, Long loginId, Long roldActionId, ADMPAuthObject authObject) {
        ArrayList<String> ouGuidList = new ArrayList<String>();
        try{
            ArrayList<String> ouList = null;
            HashMap delegatedOUMap = null;
            // Unlike getDelegatedGPOList, no actionId check is made here, and the parent-OU
            // reduction always runs. The map's exclusion flags are used only during the GUID
            // conversion.
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                delegatedOUMap =  getDelegatedOUAndExcludeMapForAction(domainName, roldActionId, authObject);
                ouList =  new ArrayList<String>(delegatedOUMap.keySet());
            } else {
                ouList = getOUList(domainName, loginId);
            }
            ouList = DirectoryObjectUtil.getParentOUs(ouList);
            // A scope of only the domain root yields an empty GUID list.
            if(ouList != null && ouList.size() == 1 && ouList.contains(DomainUtil.getDefaultNamingContext(domainName))){
                ouList.remove(0);
            }
            if(ouList != null && ouList.size() > 0) {
                 boolean extendedOUList = false;
                 // Convert the list of DN to GUID
                 ouGuidList = OUUtil.getOUGUIDListFromDN(ouList, domainName, delegatedOUMap, extendedOUList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ouGuidList;
    }

    public static JSONArray getAuthorizedM365Domains(Long loginId) {
        JSONArray delegatedDomains = new JSONArray();
        try{
            String accountMappingTable = "ADMPUsersWAADAccountMapping";            
            Criteria criteria = new Criteria(Column.getColumn(accountMappingTable, "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(accountMappingTable, "IAM_APP_ID"), OFFICE_365_APPID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn(accountMappingTable, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(accountMappingTable, criteria);
            if(!dataObject.isEmpty()) {
                Iterator<?> accountMappingRows = dataObject.getRows(accountMappingTable);
                while(accountMappingRows.hasNext()) {
                    Row row = (Row) accountMappingRows.next();
                    String domainName = (String) row.get("WAAD_TENANT_ID");
                    // The "All Accounts" marker expands to every configured account from the
                    // cache. A domain listed both explicitly and through the marker appears twice.
                    if(domainName.equalsIgnoreCase("All Accounts")){
                        ArrayList<?> domainList = O365InfoCache.getInstance().getConfiguredWaadAccounts();
                        for(Object obj:domainList){
                            String domain = (String)obj;
                            JSONObject domainObj = new JSONObject();
                            domainObj.put("DOMAIN_NAME", domain);
                            delegatedDomains.put(domainObj);
                        }
                    } else {
                        JSONObject domainObj = new JSONObject();
                        domainObj.put("DOMAIN_NAME", domainName);
                        delegatedDomains.put(domainObj);
                    }
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return delegatedDomains;
    }

    public static ArrayList<Long> getCurrentActiveSessions(ArrayList<Long> loginIds){
        ArrayList<Long> sessionIds = new ArrayList<>();
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable(ActiveSessionDataSource.ADMPHDTLogonAudit));
            query.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY"));
            query.addJoin(new Join(ActiveSessionDataSource.ADMPHDTLogonAudit, "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
            Criteria criteria = new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"), "ACTIVE", 0);
            // All login ids are matched in one query. Only ACTIVE audit rows are returned, with no
            // live-session check, unlike isUserAlreadyLoggedIn.
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(), 8));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator<Row> iterator = dataObject.getRows(ActiveSessionDataSource.ADMPHDTLogonAudit);
            while(iterator.hasNext()){
                Row row = iterator.next();
                sessionIds.add((Long) row.get("SESSION_KEY"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionIds;
    }

//  Get exclude OUs' Info for OU;
    public static HashMap constructExcludeContainerHash(ArrayList containerList, Hashtable domainVsExcludeChildOU, Hashtable excludedOUHash,HashMap delegatedOUAndExcludedMap){
        final HashMap excludeContainerHash = new HashMap();
            for(int i= 0;i<containerList.size();i++){
                String containerName =(String) containerList.get(i);
                String domainName = DomainUtil.getDomainNamefromDN(containerName);
                Boolean isExcludeChildOU = Boolean.FALSE;
//          find OU is included or Not;
                if(domainVsExcludeChildOU!=null && domainName!=null && domainVsExcludeChildOU.containsKey(domainName)){
                    isExcludeChildOU =(Boolean)  domainVsExcludeChildOU.get(domainName);
                }
                if(isExcludeChildOU==false){ //OU has to be included
                    Boolean isParentOfExcludedOU = Boolean.FALSE;
                    ArrayList excludedOUList = new ArrayList();
                    // A missing domain entry leaves an empty list, so the loop below finds nothing
                    // and the container counts as a plain include unless the delegated map says
                    // otherwise.
                    if(excludedOUHash!=null && domainName!=null &&  excludedOUHash.containsKey(domainName)){
                        excludedOUList =(ArrayList)  excludedOUHash.get(domainName);
                    }
                    for( int counter = 0;counter<excludedOUList.size();counter++){
                        String excludedOUDN = (String)excludedOUList.get(counter);
                        // A DN that ends with the container's DN is the container itself or
                        // something beneath it. Such a container holds an excluded OU, so it is
                        // flagged true and scanning stops at the first match.
                        if(excludedOUDN.endsWith(containerName)){
//                        has to be excluded
                            isParentOfExcludedOU = Boolean.TRUE;
                            break;
                        }
                    }
                    
                    /* If this OU is marked excluded in delegatedOUAndExcludedMap, its delegated child OUs
                     * are added with their own exclusion values from that map.
                    */
                    if(!isParentOfExcludedOU && delegatedOUAndExcludedMap !=null && delegatedOUAndExcludedMap.get(containerName) != null){
                        isParentOfExcludedOU = (Boolean)delegatedOUAndExcludedMap.get(containerName);
                        if(isParentOfExcludedOU){
                            ArrayList delegatedOUList = new ArrayList(delegatedOUAndExcludedMap.keySet());
                            if(delegatedOUAndExcludedMap.get(containerName) != null && (boolean) delegatedOUAndExcludedMap.get(containerName)){
                                Criteria domainCri = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), containerName, 11);
                                Criteria eqCri = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), containerName, 1);
                                domainCri = domainCri.and(eqCri);
                                // This fetches OUs of the domain matched against the container DN.
                                // retainAll then keeps only those that are themselves delegated,
                                // so undelegated descendants never enter the result. Each kept OU
                                // carries its own flag from the map.
                                ArrayList ouList = OUUtil.getOUList(domainName,domainCri);
                                ouList.retainAll(delegatedOUList);
                                for(Object ouDN : ouList ) {
                                    excludeContainerHash.put(ouDN,delegatedOUAndExcludedMap.get(ouDN));
                                }
                            }
                        }
                    }
                    // This runs after the child OUs were added, so the container's own entry is
                    // always written. If a child OU's DN equals the container's, this value
                    // overwrites it.
                    excludeContainerHash.put(containerName,isParentOfExcludedOU);
                }else{ //OU has be exclude from the Scope.;
                    excludeContainerHash.put(containerName,isExcludeChildOU);
                }
            }
//        Update container list;
            ArrayList newContainerList = new ArrayList(excludeContainerHash.keySet());
            containerList.clear();
            containerList.addAll(newContainerList);
            return excludeContainerHash;
    }
}//HelpdeskUtil
