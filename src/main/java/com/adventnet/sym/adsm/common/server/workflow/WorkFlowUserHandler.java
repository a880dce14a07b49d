/*
 * Manages workflow technicians and their board memberships (requester, reviewer, approver,
 * executor, self requester) in the ADSMWFTechnicians and ADSMBoardMembers tables. It also answers
 * authorization questions about workflow requests from those tables plus the request, role-mapping
 * and domain tables. Nearly all methods are static, so the state lives in the database; the only
 * shared in-memory state is the lazily built singleton and its thread pool, which runs the
 * asynchronous Action task that re-evaluates group or OU based technicians. Enrolment goes through
 * addUserObject, which writes the technician row, board rows, requester data and authorized roles
 * in that order. Status changes flip the technician row and its board rows together, and many
 * failures are printed and turned into false or empty results rather than thrown.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.LocalizedLoginException;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianGroupHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterPolicyHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequester;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mostly static helpers plus one instance method; an instance exists so that the inner Action
 * task, which needs an enclosing instance, can be created and handed to the shared pool.
 */
public class WorkFlowUserHandler {

	/**
	 * Lazily created singleton; it is volatile so the double-checked read in getDataHandler sees a
	 * fully constructed instance written by another thread.
	 */
	private static volatile WorkFlowUserHandler workFlowUserHandler = null;

	/**
	 * Pool shared by every instance for Action tasks; the first constructor call builds it and
	 * nothing replaces it afterwards.
	 */
	private static ThreadPoolExecutor typ = null;

	private static final Logger LOGGER = Logger.getLogger("WFLogger");

	/**
	 * Table name of the technician list: one row per LOGIN_ID carrying a STATUS such as ACTIVE,
	 * DISABLED or FORCEDOUT.
	 */
	public static String ADSM_WF_TECHNICIANS = "ADSMWFTechnicians";
	/**
	 * Table name of board memberships: rows of LOGIN_ID, BOARD_ID, STATUS and TYPE_OF_DATA, where
	 * TYPE_OF_DATA separates user-added rows from policy-added rows.
	 */
	public static String ADSM_BOARD_MEMBERS = "ADSMBoardMembers";
	/**
	 * Board ids as stored in BOARD_ID; getBoardName, isTechnician and getWfAdminTypes map between
	 * these ids and board names.
	 */
	public static Long REQUESTER_BOARD_ID = 1L;
	public static Long REVIEWER_BOARD_ID = 2L;
	public static Long APPROVER_BOARD_ID = 3L;
	public static Long EXECUTOR_BOARD_ID = 4L;
	public static Long SELF_REQUESTER_BOARD_ID = 5L;
	/**
	 * Approver and executor boards. addBoardMembers skips them for non-HDT users and inserts them
	 * DISABLED for HDT users who are not enabled technicians, and updateStatus treats them
	 * separately for non-technicians. Arrays.asList gives a fixed-size list, so callers of
	 * getLicensedBoard cannot add or remove entries.
	 */
	private static final List<Long> LICENSED_BOARD = Arrays.asList(APPROVER_BOARD_ID, EXECUTOR_BOARD_ID);

	/**
	 * Private, so instances come only from getDataHandler.
	 */
	private WorkFlowUserHandler() {
		// This null check takes no lock of its own, but the constructor only runs inside
		// getDataHandler's class lock, so the pool is built once.
		if (typ == null) {
			int maximumPoolSize = 10;
			int corePoolSize = 5;
			// ThreadPoolExecutor grows past the 5 core threads only after the 500-slot queue is
			// full. When 10 threads are busy and 500 tasks are queued, execute rejects the next
			// task; updateAllMembersOfDelegatedGroup catches and prints that rejection. Threads
			// above the core count exit after 10 idle seconds.
			typ = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(500));
		}
	}

	/**
	 * Gets the WorkFlowUserHandler instance
	 */
	public static WorkFlowUserHandler getDataHandler() {
		// Double-checked locking: the unlocked read skips the lock after initialisation, and the
		// second check under the lock stops two racing threads from both constructing an instance.
		if (workFlowUserHandler == null) {
			synchronized (WorkFlowUserHandler.class) {
				if (workFlowUserHandler == null) {
					workFlowUserHandler = new WorkFlowUserHandler();
				}
			}
		}
		return workFlowUserHandler;
	}

	public static List<Long> getLicensedBoard(){
		return LICENSED_BOARD;
	}

	public static boolean isLicensedBoard(long boardId){
		// The long is boxed to Long for contains, which matches the Long entries of
		// LICENSED_BOARD; for example 3 gives true and 1 gives false.
		return getLicensedBoard().contains(boardId);
	}

	/**
	 * Returns the localized name of the given board.
	 */
	public static String getBoardName(Long boardId, AdventNetResourceBundle rb) {
		String boardName;
		// A null boardId maps to the delegated-roles key rather than to a board name. Only after a
		// key is chosen is it resolved through rb.
		if (boardId == null) {
			boardName = "admp.workflow.lisrrequest.requester.configure_delegated_roles";
		}
		else if (boardId.equals(REQUESTER_BOARD_ID)) {
			boardName = "admp.workflow.business_workflow.wf_elements_requestor";
		}
		else if (boardId.equals(REVIEWER_BOARD_ID)) {
			boardName = "admp.workflow.business_workflow.wf_elements_reviewer";
		}
		else if (boardId.equals(APPROVER_BOARD_ID)) {
			boardName = "admp.workflow.business_workflow.wf_elements_approver";
		}
		else if (boardId.equals(EXECUTOR_BOARD_ID)) {
			boardName = "admp.workflow.business_workflow.wf_elements_executor";
		}
		else if (boardId.equals(SELF_REQUESTER_BOARD_ID)) {
			boardName = "admp.workflow.business_workflow.wf_elements_self_requester";
		}
		else {
			// An unknown id, for example 6, returns null without consulting rb.
			return null;
		}
		return rb.getString(boardName);
	}

	/**
	 * Updates technician as board members
	 */
	public static void addBoardMembers(Long loginId, JSONArray boardIds) {
		// User-added rows carry USER_DATA as TYPE_OF_DATA; removeBoardMembersForPolicy leaves
		// these rows in place.
		addBoardMembers(loginId,boardIds,DelegationUtil.USER_DATA.intValue());
	}

	/**
	 * Updates policy as board members
	 */
	public static void addBoardMembersForPolicy(long loginId, JSONArray boardIds) {
		// Policy-added rows carry POLICY_DATA, so updateBoardMembersForPolicy can replace them
		// without touching user-added rows.
		addBoardMembers(loginId,boardIds,DelegationUtil.POLICY_DATA.intValue());
	}
	/**
	 * Adds the Board Members(either technician/policy to Board_members table)
	 */
	private static void addBoardMembers(Long loginId, JSONArray boardIds, int typeOfData){
		// isHdt decides whether licensed boards are stored at all; isEnabledHDT decides whether
		// those boards start out DISABLED.
		boolean isHdt = HelpdeskUtil.isHDT(loginId);
		boolean isEnabledHDT = TechnicianHandler.isTechnician(loginId);
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

			// Example: boardIds [1,3] for an HDT user who is not an enabled technician gives a row
			// for board 1 with no STATUS set here and a row for board 3 with STATUS DISABLED. For
			// a non-HDT user only board 1 is written.
			for (int i = 0; i < boardIds.length(); i++) {
				// BoardMembers Table
				long boardId = boardIds.getLong(i);
				boolean isLicensedBoard = isLicensedBoard(boardId);
				if(!isHdt && isLicensedBoard){
					continue; //Licensed boards are not added for non HDT users.
				}
				Row row = new Row(ADSM_BOARD_MEMBERS);
				row.set("LOGIN_ID",loginId);
				row.set("BOARD_ID", boardId);
				if (!isEnabledHDT && isLicensedBoard) {
					row.set("STATUS", "DISABLED");
				}
				row.set("TYPE_OF_DATA",typeOfData);
				dataObject.addRow(row);
			}
			// All rows go through one add call after the loop. A DataAccessException is only
			// printed, and the method returns nothing, so callers cannot tell that the insert
			// failed.
			CommonUtil.getPersistence().add(dataObject);
			LOGGER.info("LoginId: " + loginId + " updated with the BoardIds: " + boardIds);
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mark Board member status as active.
	 */
	public static boolean enableWFTechnician(Long loginId) {
		return updateWfTechnicianStatus(loginId,"ACTIVE");
	}

	/**
	 * Mark Board member status as disabled.
	 */
	public static boolean disableWfTechnician(long loginId) {
		return updateWfTechnicianStatus(loginId,"DISABLED");
	}

	/**
	 * Mark Board member status as forced out.
	 */
	public static boolean forceOutWfTechnician(long loginId) {
		return updateWfTechnicianStatus(loginId,"FORCEDOUT");
	}

	/**
	 * Changes current board member status to be - <code>toStatus</code>
	 */
	private static boolean updateWfTechnicianStatus(Long loginId, String toStatus) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(ADSM_WF_TECHNICIANS, "LOGIN_ID"), loginId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(ADSM_WF_TECHNICIANS, criteria);
			// A login with no technician row returns false, and none of its board rows are
			// changed.
			if (dataObject.isEmpty()) {
				return false;
			}
			Row row = dataObject.getRow(ADSM_WF_TECHNICIANS);
			row.set("STATUS", toStatus);
			dataObject.updateRow(row);
			// updateStatus takes the status the board rows are leaving, not the target. For ACTIVE
			// it is passed DISABLED and sets the board rows ACTIVE; for DISABLED or FORCEDOUT it
			// is passed ACTIVE and sets them DISABLED. The empty list means all of the login's
			// boards, subject to the licensed-board condition for non-technicians.
			String currentStatus = toStatus.equals("ACTIVE") ? "DISABLED":"ACTIVE";
			updateStatus(loginId,currentStatus,new ArrayList<>());
			// The board rows are saved inside updateStatus before the technician row is saved
			// here. If this update then fails, the board rows keep their new status and the caller
			// receives a RuntimeException.
			CommonUtil.getPersistence().update(dataObject);
			return true;
		}
		catch (DataAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * updates board members status.
	 */
	public static Boolean updateStatus(Long loginId,String currentStatus,ArrayList boardIds) {
		Boolean success = false;
		try {
			// The select itself has no criteria, so the whole board-member table is loaded. crit
			// is applied afterwards, when rows are read from the DataObject, so only matching rows
			// are modified before the single update.
			SelectQuery sq = new SelectQueryImpl(Table.getTable(ADSM_BOARD_MEMBERS));
			sq.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "*"));

			Criteria crit = new Criteria(new Column(ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, 0);
			// A non-empty boardIds limits the change to those boards. With an empty list and a
			// login that is not a technician, a condition on the licensed board ids using
			// comparator 9 is added instead.
			if (boardIds.size()>0){
				crit = crit.and(new Criteria(new Column(ADSM_BOARD_MEMBERS, "BOARD_ID"), boardIds.toArray(), 8));
			}
			else if (!TechnicianHandler.isTechnician(loginId)){
				crit = crit.and(new Criteria(new Column(ADSM_BOARD_MEMBERS,"BOARD_ID"),getLicensedBoard().toArray(),9));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator<?> it = dataObject.getRows(ADSM_BOARD_MEMBERS, crit);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// currentStatus is the state being left: ACTIVE, in any case, turns rows DISABLED;
				// any other value, including DISABLED or FORCEDOUT, turns them ACTIVE.
				if (currentStatus.equalsIgnoreCase("ACTIVE")) {
					row.set("STATUS", "DISABLED");
				}
				else {
					row.set("STATUS", "ACTIVE");
				}
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
			success = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public static Long getLoginId(String guid,String domainName,Properties domainproperties) throws Exception{
		// Resolves a directory GUID to a local login in three steps. The GUID gives a DN in the
		// domain named by DOMAIN_NAME, the DN gives user properties, and sAMAccountName together
		// with DOMAIN_FLAT_NAME finds an existing account. A result of 0 means no account exists,
		// so one is created.
		String techDNName = RequesterHandler.getUserDNFromGUID(guid, domainproperties.getProperty("DOMAIN_NAME"));
		Properties userProperties = TechnicianHandler.getUserDetails(techDNName, domainproperties.getProperty("DOMAIN_NAME"));
		Long loginId = TechnicianHandler.getAvailableAccountLoginId(userProperties.getProperty("sAMAccountName"), domainproperties.getProperty("DOMAIN_FLAT_NAME"));
		if (loginId == 0L) {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			TechnicianHandler.addADUser(userProperties, domainName, domainproperties.getProperty("DOMAIN_FLAT_NAME"), false, -1L, dataObject);
			Row loginRow = dataObject.getFirstRow("AaaLogin");
			// The LOGIN_ID holder is taken from the row before createUserAccount persists the
			// DataObject, and its value is read afterwards to obtain the id assigned at creation.
			// Exceptions from any step reach the caller.
			UniqueValueHolder loginIdUniq = (UniqueValueHolder) loginRow.get("LOGIN_ID");
			AuthUtil.createUserAccount(dataObject);
			loginId = (Long) loginIdUniq.getValue();
		}
		return loginId;
	}

	/**
	 * Construct object of selected user and board members and Save.
	 */
	public static ArrayList<Properties> addUserObject(JSONObject selectedUserList,JSONArray boardIds,JSONObject requestObj,boolean isHDT,AdventNetResourceBundle rb) {
		// Builds one status Properties per key of selectedUserList, holding Name, domainName,
		// statusMessage, UIStatusMessage and isSuccess. A failure for one user is recorded and the
		// loop moves on to the next user.
		ArrayList<Properties> statusList = new ArrayList<Properties>();
		Iterator itr = selectedUserList.keys();
		while (itr.hasNext()) {
			Properties prop = new Properties();
			String name = itr.next().toString();
			try {
				Long loginId;
				// Outside HDT mode the keys are GUIDs, resolved (and created if needed) through
				// getLoginId; in HDT mode the keys are login ids.
				if (!isHDT){
					String domainName = requestObj.getString("domainName");
					loginId = getLoginId(name,domainName,DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME"));
				}
				else {
					loginId = Long.parseLong(name);
					// The login's DOMAINNAME is a flat name. The local authentication domain
					// literal is copied as is, and any other flat name is mapped to its DNS name.
					// requestObj is shared across the loop, so each user overwrites domainName
					// before it is used for the status entry and WFRequester.
					String domainflatName = CommonUtil.getUserDetails(loginId).getProperty("DOMAINNAME");
					if (domainflatName.equalsIgnoreCase("ADManager Plus Authentication")) {
						requestObj.put("domainName", domainflatName);
					}
					else {
						requestObj.put("domainName", DomainUtil.getDomainDetails(domainflatName, "DOMAIN_FLAT_NAME").getProperty("DOMAIN_NAME"));
					}
					name = selectedUserList.getString(loginId.toString());
				}
				// name becomes the display name here. If an exception occurs before this line, the
				// status entry carries the raw key instead.
				name = HelpdeskUtil.getName(loginId);
				// A login already in the technician table is rejected with the 'exists' message,
				// and none of its rows are changed.
				if (isWft(loginId)) {
					prop.setProperty("Name", name);
					prop.setProperty("domainName", requestObj.getString("domainName"));
					prop.setProperty("statusMessage", rb.getString("admp.workflow.requestor.configurations_technician_exists"));
					prop.setProperty("UIStatusMessage", rb.getString("admp.workflow.requestor.configurations_technician_exists"));
					prop.put("isSuccess", false);
					statusList.add(prop);
					continue;
				}
				// For logins that are not enabled HDT technicians, license limits are checked with
				// isLogin false. An exceeded limit therefore throws, and this user is reported as
				// failed instead of having boards trimmed.
				if (!TechnicianHandler.isEnabledHDT(loginId.toString())) {
					checkLicenseAndRemoveRestrictedBoardIds(boardIds,false,rb);
				}
				// Order matters: the technician row and board rows must exist before
				// updateAuthorizedRoles, which reads board membership through isTechnician to
				// decide the Requester and Reviewer roles.
				addWFUserTechnician(loginId);
				addBoardMembers(loginId, boardIds);
				boolean isRequesterAdded = boardIds.toList().contains(REQUESTER_BOARD_ID.toString());
				if (isRequesterAdded) {
					WFRequester.addWFRequester(loginId, requestObj);
				}
				updateAuthorizedRoles(loginId);
				WorkflowGroupHandler.addDirectUsersForWftPolicyMapping(loginId);
				// Manager macros are reconfigured for the technician's distinguished name once
				// enrolment is complete.
				WFAssigneeMacroHandler.reconfigureManagerMacro(CommonUtil.getTechnicianProperty(loginId).getProperty("DISTINGUISHED_NAME"));
				prop.setProperty("Name", name);
				prop.setProperty("domainName", requestObj.getString("domainName"));
				prop.setProperty("statusMessage", rb.getString("client.admin.CustomAction.successfully_added"));
				prop.setProperty("UIStatusMessage", rb.getString("client.admin.CustomAction.successfully_added"));
				statusList.add(prop);
				// isSuccess is set after the add; it still appears in the result because the list
				// holds the same Properties object.
				prop.put("isSuccess", true);
			}
			catch (LocalizedException le) {
				le.printStackTrace();
				prop = new Properties();
				prop.setProperty("Name", name);
				prop.setProperty("domainName", requestObj.getString("domainName"));
				prop.put("isSuccess", false);
				String message = le.getMessage(rb);
				if (message == null) {
					message = rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg_error_in_adding_user");
				}
				prop.setProperty("statusMessage", message);
				prop.setProperty("UIStatusMessage", message);
				statusList.add(prop);
			}
			catch (Exception e) {
				e.printStackTrace();
				prop.setProperty("Name", name);
				prop.setProperty("domainName", requestObj.getString("domainName"));
				prop.put("isSuccess", false);
				String message = e.getMessage();
				if (message == null) {
					message = rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg_error_in_adding_user");
				}
				prop.setProperty("statusMessage", rb.getString(message));
				prop.setProperty("UIStatusMessage",rb.getString(message));
				prop.setProperty("Type", "User");
				statusList.add(prop);
			}

		}
		return statusList;
	}

	public static boolean isWftActive(long loginId) {
		// Requires STATUS ACTIVE on the technician row; isWft below accepts a row with any status.
		return isWft(loginId,Boolean.TRUE);
	}

	public static boolean isWft(long loginId) {
		return isWft(loginId,Boolean.FALSE);
	}


	private static boolean isWft(long loginId, boolean isActiveFlag) {
		boolean flag = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn(ADSM_WF_TECHNICIANS, "LOGIN_ID"), loginId, 0);
			if(isActiveFlag){
				criteria = criteria.and(new Criteria(Column.getColumn(ADSM_WF_TECHNICIANS, "STATUS"), "ACTIVE", 0));
			}
			flag = DBUtil.hasRow(ADSM_WF_TECHNICIANS, criteria);
		}
		catch (Exception e) {
			// Lookup failures are printed and treated as "not a technician".
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Add the technician to WFT list.
	 */
	public static void addWFUserTechnician(long loginId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			// A row is inserted only when the login has no technician row, so repeated calls still
			// leave one row. The new row gets no STATUS here.
			if (!isWft(loginId)) {
				Row row = new Row(ADSM_WF_TECHNICIANS);
				row.set("LOGIN_ID", loginId);
				dataObject.addRow(row);
			}
			if (!dataObject.isEmpty()) {
				CommonUtil.getPersistence().add(dataObject);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Modify Requester in the ADSMRequesterTypeMapping table
	 */
	public static Boolean modifyRequester(Long requesterId, Long[] requestTypes) {
		Boolean modified  = true;
		try {
			// Replaces the mapping: all rows for requesterId are deleted first, then one row is
			// added per non-null entry. A null or empty requestTypes leaves the requester with no
			// mappings. Delete and add are separate calls, so a failing add leaves the old rows
			// gone and returns false.
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequesterTypeMapping", "REQUESTER_ID"), requesterId, 0);
			CommonUtil.getPersistence().delete(criteria);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for(int i=0;requestTypes!=null && i<requestTypes.length;i++) {
				if(requestTypes[i] != null) {
					Row requestTypeRow = new Row("ADSMRequesterTypeMapping");
					requestTypeRow.set("REQUESTER_ID", requesterId);
					requestTypeRow.set("WF_ACTION_ID",requestTypes[i]);
					dataObject.addRow(requestTypeRow);
				}
			}
			CommonUtil.getPersistence().add(dataObject);
		}
		catch(DataAccessException e) {
			modified = false;
			e.printStackTrace();
		}
		return modified;
	}

	/**
	 * Delete the technician from WFT list.
	 */
	public static Boolean removeWFTechnicians(Long[] loginIds) {
		Boolean result = false;
		try {
			// Deletes the technician rows of every given login in one call; their board-member
			// rows remain and need removeBoardMembers.
			Criteria criteria = new Criteria(Column.getColumn(ADSM_WF_TECHNICIANS, "LOGIN_ID"), loginIds, 8);
			CommonUtil.getPersistence().delete(criteria);
			result = true;
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 *  Updates Authorized role.
	 */
	public static void updateAuthorizedRoles(Long loginId) {
		try {
			// Rebuilds the account's Requester and Reviewer roles from current board membership.
			// Both roles are deleted first, then re-added only for boards 1 and 2 that the login
			// belongs to, with any board status. Other roles of the account are untouched.
			// Example: a login on boards 2 and 3 ends with only the Reviewer role.
			Long requesterRoleID = AuthUtil.getRoleId("Requester");
			Long reviewerRoleId = AuthUtil.getRoleId("Reviewer");
			Long accountId =  TechnicianHandler.getAccountId(loginId);
			Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), new Long[] {requesterRoleID,reviewerRoleId}, 8));
			CommonUtil.getPersistence().delete(criteria);
			ArrayList<Long> roleIds = new ArrayList<>();
			if(isTechnician("REQUESTER",loginId)){
				roleIds.add(requesterRoleID);
			}
			if(isTechnician("REVIEWER",loginId)){
				roleIds.add(reviewerRoleId);
			}
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for (Long roleId : roleIds) {
				Row row = new Row("AaaAuthorizedRole");
				row.set("ACCOUNT_ID",accountId);
				row.set("ROLE_ID",roleId);
				dataObject.addRow(row);
			}
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean updateBoardMembersForPolicy(long loginId, JSONArray boardIds) {
		// Policy rows are re-added only after the delete succeeded, so a failed delete cannot
		// leave duplicate policy rows; in that case the method returns false.
		if(removeBoardMembersForPolicy(loginId)){
			addBoardMembersForPolicy(loginId,boardIds);
			return true;
		}
		return false;
	}

	public static boolean removeBoardMembersForPolicy(Long loginId) {
		try{
			// Deletes only the login's POLICY_DATA rows, keeping the user-added rows.
			CommonUtil.getPersistence().delete(new Criteria(
					Column.getColumn(ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, 0).and(new Criteria(
							Column.getColumn(ADSM_BOARD_MEMBERS, "TYPE_OF_DATA"), DelegationUtil.POLICY_DATA, 0)));
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	public static Boolean removeBoardMembers(Long loginId) {
		Boolean result = false;
		try {
			// Deletes every board row of the login, whatever its TYPE_OF_DATA or status.
			Criteria criteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, 0);
			CommonUtil.getPersistence().delete(criteria);
			result = true;
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 *  Return the board members
	 */
	public static ArrayList<Long> getBoardsForUser(Long loginId) {
		ArrayList<Long> boards = new ArrayList<Long>();
		Table baseTableName = Table.getTable(ADSM_BOARD_MEMBERS);
		try {
			// Returns every board id of the login, including DISABLED rows and both data types. A
			// board held both as a user row and as a policy row appears twice.
			Criteria criteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, 0);
			SelectQuery query = new SelectQueryImpl(baseTableName);
			query.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "*"));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator<?> it = dataObj.getRows(ADSM_BOARD_MEMBERS);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				boards.add((Long) r.get("BOARD_ID"));
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return boards;
	}

	/**
	 * Return the board members
	 */
	public static ArrayList<Long> getEnabledBoardsForUser(Long loginId) {
		ArrayList<Long> boards = new ArrayList<Long>();
		Table baseTableName = Table.getTable(ADSM_BOARD_MEMBERS);
		try {
			ArrayList availableWFelementsList = WorkFlowUtil.getDistinctWFElement();
			Criteria criteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId,  0);
			Criteria crit = null;
			// The board condition is an OR over the distinct workflow elements, so only boards
			// that belong to some workflow count. Combined with STATUS ACTIVE, rows for boards 3
			// (ACTIVE), 1 (ACTIVE) and 2 (DISABLED) with elements {1,2,3} return boards 1 and 3,
			// sorted on BOARD_ID.
			for (Object wfElement : availableWFelementsList) {
				if(crit == null) {
					crit = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), wfElement,  0);
				}
				else {
					crit = crit.or(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), wfElement,  0));
				}
			}
			criteria = criteria.and(crit);
			criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "STATUS"), "ACTIVE", 0));
			SelectQuery query = new SelectQueryImpl(baseTableName);
			query.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "*"));
			SortColumn sortColumn = new SortColumn(ADSM_BOARD_MEMBERS, "BOARD_ID", true);
			query.addSortColumn(sortColumn);
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator<?> it = dataObj.getRows(ADSM_BOARD_MEMBERS);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				boards.add((Long) r.get("BOARD_ID"));
			}

		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return boards;
	}

	/**
	 *  Check whether the technician is board member
	 */
	public static Boolean isBoardMember(Long loginId) {
		try {
			// Any board row counts, of any status or type; errors are printed and answered with
			// false.
			Criteria criteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, 0);
			return DBUtil.hasRow(ADSM_BOARD_MEMBERS, criteria);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static Boolean isTechnician(String board ,Long loginId) {
		Long boardId = null;
		// Maps a board name to its id, ignoring case, and COMMITTER maps to the executor board.
		// Any other name leaves boardId null, which isWorkflowTechnician treats as membership of
		// any board. For example 'APPROVER' checks board 3 while 'OTHER' checks all boards. Board
		// status is not considered.
		if(board.equalsIgnoreCase("REQUESTER")){
			boardId = REQUESTER_BOARD_ID;
		}
		else if(board.equalsIgnoreCase("REVIEWER")){
			boardId = REVIEWER_BOARD_ID;
		}
		else if(board.equalsIgnoreCase("APPROVER")){
			boardId = APPROVER_BOARD_ID;
		}
		else if(board.equalsIgnoreCase("COMMITTER")){
			boardId = EXECUTOR_BOARD_ID;
		}
		return isWorkflowTechnician(boardId,loginId);
	}

	public static ArrayList getRequestFilters(Long loginId) {
		ArrayList list = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		Table baseTableName = Table.getTable(WFRuleConstants.ADSMRequestFilter);
		String WFReqFilterVSBoardMapping = "WFReqFilterVSBoardMapping";
		try {
			ArrayList<Long> boardUser = getEnabledBoardsForUser(loginId);
			// Self requesters see the requester filters even without a requester board row.
			if (!boardUser.contains(REQUESTER_BOARD_ID) && SelfRequesterUtil.isSelfRequester(loginId)){
				boardUser.add(REQUESTER_BOARD_ID);
			}
			ArrayList availableWFelementsList = WorkFlowUtil.getDistinctWFElement();
			// Filters are restricted to mappings whose WF_ELEMENT_ID is among the distinct
			// workflow elements and whose BOARD_ID is one of the user's boards, built as an OR
			// chain.
			Criteria criteria = new Criteria(Column.getColumn(WFReqFilterVSBoardMapping, "WF_ELEMENT_ID"), availableWFelementsList.toArray(), 8);
			Criteria cric = null;
			for(int i=0; i<boardUser.size(); i++) {
				if(cric == null) {
					cric =  new Criteria(Column.getColumn(WFReqFilterVSBoardMapping, "BOARD_ID"), boardUser.get(i), 0);
				}
				else {
					cric = cric.or(new Criteria(Column.getColumn(WFReqFilterVSBoardMapping, "BOARD_ID"), boardUser.get(i), 0));
				}
			}
			criteria = criteria.and(cric);
			// The join yields one row per matching board mapping, so one filter can come back
			// several times, ordered by PRIORITY.
			Join join = new Join(WFRuleConstants.ADSMRequestFilter,
					WFReqFilterVSBoardMapping,new String[] { "REQUESTFILTER_ID" },
					new String[] { "REQUESTFILTER_ID" }, 2);
			SelectQuery query = new SelectQueryImpl(baseTableName);
			SortColumn sortColumn = new SortColumn(WFReqFilterVSBoardMapping, "PRIORITY", true);
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestFilter, "*"));
			query.addSelectColumn(Column.getColumn(WFReqFilterVSBoardMapping, "*"));
			query.addJoin(join);
			query.addSortColumn(sortColumn);
			query.setCriteria(criteria);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(query, connection);
			while(dataSet.next()) {
				Properties prop =  new Properties();
				Integer filterId = (Integer) dataSet.getValue("REQUESTFILTER_ID");
				String filterName = (String) dataSet.getValue("REQUESTFILTER_NAME");
				Integer optgroup = (Integer) dataSet.getValue("OPTGROUP");
				prop.put("filterId", filterId);
				prop.put("filterName", filterName);
				prop.put("optgroup", optgroup);
				// Duplicates from several board mappings are dropped. Properties compare by
				// content, so rows with the same id, name and optgroup produce one entry, and the
				// first in PRIORITY order is kept.
				if(!list.contains(prop)) {
					list.add(prop);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The data set and connection come from RelationalAPI directly, so they are released
			// here on every path.
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return list;
	}

	public static JSONArray getRequestFiltersList(Long loginId) {
		JSONArray list = new JSONArray();
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			Properties optGroupTexts = getOptGroupTexts();
			Hashtable options = new Hashtable();
			ArrayList requestFilters = getRequestFilters(loginId);
			for(int i=0; i<requestFilters.size(); i++) {
				Properties prop = (Properties)requestFilters.get(i);
				JSONObject json = new JSONObject();
				Integer filterId = (Integer) prop.get("filterId");
				String filterName = (String) prop.get("filterName");
				Integer optgroup = (Integer) prop.get("optgroup");
				json.put("value", filterId);
				json.put("label", rb.getString(filterName));
				// Options are bucketed by optgroup. The Hashtable only holds the buckets; their
				// output order comes from the fixed key sequence below.
				JSONArray optionList = (JSONArray) options.get(optgroup);
				if (optionList == null){
					optionList = new JSONArray();
					options.put(optgroup, optionList);
				}
				optionList.put(json);
			}
			// Groups are emitted in the order 1, 4, 2, 3, and absent groups are skipped; filters
			// only in optgroups 2 and 4 give [group 4, group 2]. The int key is boxed to Integer,
			// matching the Integer keys in options and in getOptGroupTexts.
			for(int key : new Integer[]{1,4,2,3}){
				if (options.containsKey(key)) {
					JSONObject option = new JSONObject();
					option.put("label", rb.getString((String) optGroupTexts.get(key)));
					option.put("optionList",options.get(key));
					list.put(option);
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static Properties getOptGroupTexts() {
		// Keys are Integer objects put directly into Properties, so they must be read with
		// get(Integer); getProperty, which looks up String keys, would not find them.
		Properties optGroupTexts = new Properties();
		optGroupTexts.put(1,"admp.workflow.requests.optgrp_allrequests");
		optGroupTexts.put(2,"admp.workflow.requests.optgrp_myrequests");
		optGroupTexts.put(3, "admp.workflow.requests.optgrp_assigned_requests");
		optGroupTexts.put(4, "admp.workflow.request.filter.categories");
		return optGroupTexts;
	}

	/**
	 * Check logged in user is authorized to manage the request.
	 */
	public static Boolean isAuthorizedToManage(Long boardId, Long loginId) {
		Boolean check = false;
		try {
			Table baseTable = Table.getTable(ADSM_BOARD_MEMBERS);
			Criteria criteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS,  "LOGIN_ID"), loginId,  0);
			// True when at least one board row matches, whatever its status. With boardId null,
			// the board condition instead compares BOARD_ID with REQUESTER_BOARD_ID using
			// comparator 1.
			if (boardId != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), boardId, 0));
			}
			else {
				criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), REQUESTER_BOARD_ID, 1));
			}

			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "*"));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator<?> it = dataObj.getRows(ADSM_BOARD_MEMBERS);
			if (!it.hasNext()) {
				return check;
			}
			return true;
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return check;
	}

	public static Boolean isWorkflowTechnician(Long boardId, Long loginId){
		Boolean check = false;
		try {
			Table baseTable = Table.getTable(ADSM_BOARD_MEMBERS);
			Criteria criteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS,  "LOGIN_ID"), loginId, 0);
			// Same lookup as isAuthorizedToManage, except that a null boardId adds no board
			// condition, so membership of any board qualifies.
			if (boardId != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), boardId, 0));
			}
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "*"));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator<?> it = dataObj.getRows(ADSM_BOARD_MEMBERS);
			if (!it.hasNext()) {
				return check;
			}
			return true;
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return check;
	}

	/**
	 * Check logged in user is authorized to view the request.
	 */
	public static Boolean isAuthorizedToView(Long requestId, Integer wFstatusId, Long boardId, Long loginId) {
		// The admin login may always view.
		if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
			return true;
		}
		Boolean check = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS,  "LOGIN_ID"), loginId, 0);
			if (boardId != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), boardId,  0));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(ADSM_BOARD_MEMBERS));
			query.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "*"));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator<?> it = dataObj.getRows(ADSM_BOARD_MEMBERS);
			if (it.hasNext()) {
				check = true;
			}
			// isRequester replaces the board result when the user has no board row and no board
			// was given, and also whenever boardId is 1. A user with board rows but no requester
			// rights therefore fails for board 1.
			if( (!check && boardId==null) || (boardId!=null && boardId.longValue() == 1)) {
				check = isRequester(loginId);
			}
			// Passing the role check is not enough: the user must also be the MODIFIER of a
			// workflow-details row of this request whose MODIFIED_STATUS or WORKFLOW_STATUS equals
			// wFstatusId.
			if(check) {
				query = new SelectQueryImpl(Table.getTable("ADSMRequestWorkflowDetails"));
				query.addSelectColumn(Column.getColumn("ADSMRequestWorkflowDetails", "REQ_WORKFLOW_DETAILS_ID"));
				query.addSelectColumn(Column.getColumn("ADSMRequestWorkflowDetails", "REQUEST_ID"));
				query.addSelectColumn(Column.getColumn("ADSMRequestWorkflowDetails", "MODIFIER"));
				query.addSelectColumn(Column.getColumn("ADSMRequestWorkflowDetails", "WORKFLOW_STATUS"));
				Criteria crit = new Criteria(Column.getColumn("ADSMRequestWorkflowDetails", "REQUEST_ID"), requestId, 0);
				crit = crit.and(Column.getColumn("ADSMRequestWorkflowDetails", "MODIFIER"), loginId, 0);
				crit = crit.and(new Criteria(Column.getColumn("ADSMRequestWorkflowDetails", "MODIFIED_STATUS"), wFstatusId, 0).or(Column.getColumn("ADSMRequestWorkflowDetails", "WORKFLOW_STATUS"), wFstatusId, 0));
				query.setCriteria(crit);
				dataObj = CommonUtil.getPersistence().get(query);
				it = dataObj.getRows("ADSMRequestWorkflowDetails");
				if (it.hasNext()) {
					check = true;
				}
				else {
					check = false;
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();

		}
		return check;
	}

	/*
	 * check whether logged in user is who assigned to complete the operation
	 */
	public static Boolean isAssignedWorkflowTechnician(Long requestId, Integer wFstatusId, Long boardId, Long loginId){
		// Long.compareTo compares values, so an admin id held in a different Long object still
		// matches.
		if(loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) == 0){
			return true;
		}
		Boolean check = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS,  "LOGIN_ID"), loginId, 0);
			if (boardId != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), boardId, 0));
			}
			// Only ACTIVE board rows count here, unlike in isAuthorizedToView.
			criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "STATUS"), "ACTIVE",0));
			SelectQuery query = new SelectQueryImpl(Table.getTable(ADSM_BOARD_MEMBERS));
			query.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "*"));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator<?> it = dataObj.getRows(ADSM_BOARD_MEMBERS);
			if(it.hasNext()) {
				check = true;
			}
			// For a null boardId or board 1, the ACTIVE-row result is replaced outright by
			// isRequester.
			if(boardId==null || (boardId!=null && boardId.longValue() == 1)) {
				check = isRequester(loginId);
			}
			// The final answer comes from the request's technician assignments, checked by
			// isAuthorisedToManageRequest.
			if(check) {
				check = isAuthorisedToManageRequest(requestId,wFstatusId,loginId);
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return check;
	}

	public static Boolean isAuthorizedToManageFailedRequests(Long requestId, Long loginId) {
		// Gated by the HDT_RETRY_FAILED_REQUEST temp parameter; when it is not 'true', the method
		// answers false without querying.
		if(!isHDTEditResendEnabled()) {
			return false;
		}
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequests));
			query.addJoin(new Join(WFRuleConstants.ADSMRequests,WFRuleConstants.ADSMRequestWorkflowDetails,new String[] { "REQUEST_ID" },new String[] { "REQUEST_ID" },1));
			// True when the user is MODIFIER on any workflow-details row of the request, whatever
			// that row's status.
			Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests,  "REQUEST_ID"), requestId,  0);
			criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails,"MODIFIER"), loginId, 0));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests,"REQUEST_ID"));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator itr = dataObj.getRows(WFRuleConstants.ADSMRequests);
			if(itr.hasNext()){
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static Boolean isAuthorisedToManageRequest(Long requestId,Integer wFstatusId,Long loginId) {
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequests));
			Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests,  "REQUEST_ID"), requestId,  0);
			Criteria criteria1 = null;
			// The mapping rows kept fall into three branches: rows with a null LOGIN_ID; rows
			// matched on LOGIN_ID with comparator 1 and EXCLUDE_TYPE EXCLUDED_NOT_ASSIGNED; and
			// this login's rows with EXCLUDE_TYPE NOT_EXCLUDED.
			criteria1 = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping","LOGIN_ID"), null, 0);
			Criteria assignedToEveryOneCrit = new Criteria(
					Column.getColumn("WFRequestVsTechnicianMapping","LOGIN_ID"), loginId, 1);
			assignedToEveryOneCrit = assignedToEveryOneCrit.and(new Criteria(
					Column.getColumn("WFRequestVsTechnicianMapping","EXCLUDE_TYPE"), WFRuleConstants.EXCLUDED_NOT_ASSIGNED, 0));
			criteria1 = criteria1.or(assignedToEveryOneCrit);
			Criteria crit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping","LOGIN_ID"), loginId, 0);
			crit = crit.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping","EXCLUDE_TYPE"), WFRuleConstants.NOT_EXCLUDED, 0));
			if (criteria1 != null) {
				criteria1 = criteria1.or(crit);
			}
			else {
				criteria1 = crit;
			}

			criteria = criteria.and(criteria1);
			query.addJoin(new Join(WFRuleConstants.ADSMRequests,"WFRequestVsTechnicianMapping",new String[] { "REQUEST_ID" },new String[] { "REQUEST_ID" },1));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests,"REQUEST_ID"));
			query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping","LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping","WORKFLOW_STATUS"));
			query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			Boolean isAssignedByRule = false;
			Boolean containsLoginID = false;
			Boolean isContained = false;
			// Rows whose WORKFLOW_STATUS equals wFstatusId, or is null, belong to the current
			// stage; among those, a LOGIN_ID equal to the caller or null grants access. Example:
			// stage 2, caller 7, rows (2,9) and (3,7) give false. If no row belongs to the current
			// stage, any row gives true; no rows give false.
			while(dataSet.next()) {
				Integer status = (Integer)dataSet.getValue("WORKFLOW_STATUS");
				Long loginId1 = (Long) dataSet.getValue("LOGIN_ID");
				if(Objects.equals(status, wFstatusId) || status == null){
					isAssignedByRule = true;
					if(Objects.equals(loginId, loginId1) || loginId1 == null) {
						containsLoginID = true;
					}
				}
				isContained = true;
			}
			if(isAssignedByRule && isContained) {
				return containsLoginID;
			}
			return isContained;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Released on every path, including the early returns inside the try.
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return false;
	}

	public static boolean isRequesterAuthorizedToEdit(long loginId, long requester, int requestStatus) {
		// requestStatus is boxed to Integer for contains, so it must equal one of the Integer
		// status constants. The requester of a REJECTED request may edit it; any other login may
		// not.
		return (loginId == requester) && Arrays.asList(WorkFlowUtil.WORKFLOW_STATUS_CREATED,WorkFlowUtil.WORKFLOW_STATUS_REQUESTED,WorkFlowUtil.WORKFLOW_STATUS_REJECTED).contains(requestStatus);
	}

	public static Boolean canChangeWFScheduledTime(Long requestId, Integer wFstatusId, Long loginId){
		// The admin always may. Other users need some board row and an assignment, as decided by
		// isAuthorisedToManageRequest.
		if(loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) == 0){
			return true;
		}
		if(isBoardMember(loginId)){
			return isAuthorisedToManageRequest(requestId,wFstatusId,loginId);
		}
		return false;
	}


	/**
	 * Return request types a particular requester manages
	 */
	public static ArrayList getRequestTypeNames(Long requesterId) {
		ArrayList requestTypes = new ArrayList();
		Table baseTable = Table.getTable("ADSMRequesterTypeMapping");
		Table joinTable = Table.getTable("ADSMWorkFlowActions");
		try {
			// Joins mapping rows to action definitions and returns their WF_ACTION_NAME values,
			// the same values that are resolved through rb in getRequestorRolesForWFDisplayJson.
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequesterTypeMapping","REQUESTER_ID"), requesterId, 0);
			Join join = new Join(baseTable, joinTable,new String[] { "WF_ACTION_ID" },new String[] { "WF_ACTION_ID" }, 2);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn("ADSMWorkFlowActions", "*"));
			query.addJoin(join);
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("ADSMWorkFlowActions");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				requestTypes.add(r.get("WF_ACTION_NAME"));
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return requestTypes;
	}

	public static ArrayList getRequestTypesList(Long requesterId) {
		ArrayList requestTypes = new ArrayList();
		Table baseTable = Table.getTable("ADSMRequesterTypeMapping");
		try {
			// Returns the raw WF_ACTION_ID values; getAllAuthorizedRequestTypesList falls back to
			// this list when role permissions yield nothing.
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequesterTypeMapping","REQUESTER_ID"), requesterId, 0);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn("ADSMRequesterTypeMapping", "*"));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("ADSMRequesterTypeMapping");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				requestTypes.add(r.get("WF_ACTION_ID"));
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return requestTypes;
	}

	public static List<Integer> getSubCategoryForSelfRequestor(long loginId){
		// Self requesters get the subcategories of the self actions permitted under
		// REQUESTER_ROLE_ID -1, which is the same for every self requester.
		if(SelfRequesterUtil.isSelfRequester(loginId)){
			return getSubCategory(getAuthorizedSelfRequestTypesList());
		}
		return Collections.emptyList();
	}

	public static List<Integer> getSubCategoryForRequestor(Long loginId,String domainName){
		// domainName narrows the role mappings for non-admin requesters; non-requesters get an
		// immutable empty list.
		if(isRequester(loginId)){
			return getSubCategory(getAllAuthorizedRequestTypesList(loginId,domainName));
		}
		return Collections.emptyList();
	}

	private static List<Integer> getSubCategory(List<Long> actionList) {
		// Collects the distinct SUB_CATEGORY values of the given actions. The HashSet drops
		// repeats and leaves the returned order unspecified, and an exception returns whatever was
		// collected so far.
		Set<Integer> subCategoryWFaction = new HashSet<>();
		try{
			Object[] requestTypes = actionList.toArray();
			Table aDSMWorkFlowActions = Table.getTable(WFRuleConstants.ADSMWorkFlowActions);
			SelectQuery query = new SelectQueryImpl(aDSMWorkFlowActions);
			Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"WF_ACTION_ID"), requestTypes, 8);
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"WF_ACTION_ID"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"SUB_CATEGORY"));
			query.setDistinct(true);
			query.setCriteria(criteria);
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows("ADSMWorkFlowActions");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				subCategoryWFaction.add(((Integer)r.get("SUB_CATEGORY")).intValue());
			}
		}catch (DataAccessException e) {
			e.printStackTrace();
		}
		return new ArrayList<>(subCategoryWFaction);
	}

	/**
	 * Return ArrayList of requestTypes and its actions
	 */
	public static Properties getWFReqTypesAndActions(Long loginId) {
		Properties WFReqTypesAndActions = new Properties();
		ArrayList<Integer> subCategoryWFaction = new ArrayList<>();
		List requestTypesList = new ArrayList<>();
		try {
			// Active requesters contribute their role-based types and self requesters add self
			// types. Nothing deduplicates the combined list, so an id granted both ways appears
			// twice.
			if(isRequester(loginId)){
				requestTypesList.addAll(getAllAuthorizedRequestTypesList(loginId));
			}
			requestTypesList.addAll(getAuthorizedSelfRequestTypesList(loginId.longValue()));
			if(!requestTypesList.isEmpty()){
				Long[] requestTypes = new Long[requestTypesList.size()];
				for(int i=0;i<requestTypesList.size();i++){
					requestTypes[i] = (Long)requestTypesList.get(i);
				}
				Table aDSMWorkFlowActions = Table.getTable(WFRuleConstants.ADSMWorkFlowActions);
				SelectQuery query = new SelectQueryImpl(aDSMWorkFlowActions);
				Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"WF_ACTION_ID"), requestTypes, 8);
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"WF_ACTION_ID"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"SUB_CATEGORY"));
				query.setDistinct(true);
				query.setCriteria(criteria);
				DataObject dataObj = DataAccess.get(query);
				Iterator it = dataObj.getRows("ADSMWorkFlowActions");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					if(!subCategoryWFaction.contains(r.get("SUB_CATEGORY"))){
						subCategoryWFaction.add((Integer)r.get("SUB_CATEGORY"));
					} // use .contains method to eliminate duplicate values
				}
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		// Both keys are always set, even after an error or with no types, so callers get empty
		// lists rather than missing keys.
		WFReqTypesAndActions.put("requestTypesList",requestTypesList);
		WFReqTypesAndActions.put("subCategoryWFaction",subCategoryWFaction);
		return WFReqTypesAndActions;
	}

	/**
	 *  Return the technicians
	 */
	public static ArrayList<Hashtable> getBoardMembers(Long boardId) {
		ArrayList<Hashtable> membersList = new ArrayList<Hashtable>();
		Table baseTable = Table.getTable(ADSM_BOARD_MEMBERS);
		Table joinTable = Table.getTable("AaaLogin");
		Table userTable = Table.getTable("AaaUser");
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// Members of one board of any status, joined through AaaLogin to AaaUser; each
			// Hashtable carries the WORKFLOW_USER_PROPS columns of one row.
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[] { "LOGIN_ID" },
					new String[] { "LOGIN_ID" }, 2);
			Join join1 = new Join(joinTable, userTable,	new String[] { "USER_ID" },	new String[] { "USER_ID" }, 2);
			query.addJoin(join);
			query.addJoin(join1);
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.setCriteria(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), boardId,  0));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				Hashtable hashtable = new Hashtable();
				for (String string : WorkFlowUtil.WORKFLOW_USER_PROPS){
					hashtable.put(string,dataSet.getValue(string));
				}
				membersList.add(hashtable);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		LOGGER.info("BoardId: " + boardId + "; Members: " + membersList);
		return membersList;
	}

	/**
	 *  Return the technicians
	 */
	public static Hashtable<Long,ArrayList<Hashtable>> getBoardMembers() {
		Hashtable boardMembersHash = new Hashtable();
		Table baseTable = new Table(ADSM_BOARD_MEMBERS);
		Table joinTable = new Table("AaaLogin");
		Table userTable = new Table("AaaUser");
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[] { "LOGIN_ID" },
					new String[] { "LOGIN_ID" }, 2);
			Join join1 = new Join(joinTable, userTable,	new String[] { "USER_ID" },	new String[] { "USER_ID" }, 2);
			query.addJoin(join);
			query.addJoin(join1);
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"));
			// Only ACTIVE board rows are read, grouped into one list per BOARD_ID, and a board
			// with no active member has no key. Rows (board 1, login 7), (board 2, login 7) and
			// (board 1, login 9) give {1: [7, 9], 2: [7]}.
			query.setCriteria(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "STATUS"), "ACTIVE", 0));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				Hashtable hashtable = new Hashtable();
				for (String string : WorkFlowUtil.WORKFLOW_USER_PROPS){
					hashtable.put(string,dataSet.getValue(string));
				}
				Long boardId = (Long) dataSet.getValue("BOARD_ID");
				ArrayList<Hashtable> membersList = (ArrayList<Hashtable>) boardMembersHash.get(boardId);
				if (membersList == null) {
					membersList = new ArrayList<Hashtable>();
					boardMembersHash.put(boardId, membersList);
				}
				membersList.add(hashtable);
			}

		}
		catch (SQLException | QueryConstructionException e) {
			e.printStackTrace();
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return boardMembersHash;
	}


	/**
	 *  Return the technicians
	 */
	public static JSONObject getTechnicians(ArrayList boardIds, String searchTxt, String sortBy, Boolean sortOrder, ArrayList domainList,
			ArrayList<String> uniqIds, boolean uniqIdsOnly, AdventNetResourceBundle rb) {
		JSONObject membersList = new JSONObject();

		Table baseTable = Table.getTable(ADSM_BOARD_MEMBERS);
		Table joinTable = Table.getTable("AaaLogin");
		Table userTable = Table.getTable("AaaUser");
		Table wftTable = Table.getTable(ADSM_WF_TECHNICIANS);
		Connection connection = null;
		DataSet dataSet = null;
		try {

			// searchTxt is wrapped in asterisks and compared, with comparator 2, against either
			// the full name or the login name.
			String searchText = "*" + searchTxt + "*";
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "FULL_NAME"), searchText, 2);
			criteria = criteria.or(new Criteria(Column.getColumn("AaaLogin", "NAME"), searchText, 2));

			// Read once per call; when true, rows of the local authentication domain show a
			// localized display name instead.
			boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED")); 
			
			// An empty domainList or boardIds means no filter on that dimension.
			if (domainList.size() > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainList.toArray(), 8));
			}
			// The board filter is a subquery on login ids, so a technician on any selected board
			// is returned with all of their boards, not only the selected ones.
			if (boardIds.size() > 0) {
				SelectQuery sub_query = new SelectQueryImpl(baseTable);
				sub_query.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "LOGIN_ID"));
				Criteria sub_criteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), boardIds.toArray(), 8);
				sub_query.setCriteria(sub_criteria);
				DerivedColumn column = new DerivedColumn(ADSM_BOARD_MEMBERS, sub_query);
				criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "LOGIN_ID"), column, 8));
			}

			SelectQuery query = new SelectQueryImpl(wftTable);
			Join join = new Join(wftTable, joinTable, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
			Join join1 = new Join(joinTable, userTable, new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2);
			Join join2 = new Join(wftTable, baseTable, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1);
			query.addJoin(join);
			query.addJoin(join1);
			query.addJoin(join2);
			query.addSelectColumn(Column.getColumn(ADSM_WF_TECHNICIANS, "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"));
			query.addSelectColumn(Column.getColumn(ADSM_WF_TECHNICIANS, "STATUS"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ADDRESS"));
			// Sorting on the chosen column, then LOGIN_ID, then BOARD_ID keeps all rows of one
			// login adjacent even when two logins share the chosen value. The grouping loop below
			// relies on that adjacency.
			SortColumn sort = getWFTechnicianSortColumn(sortBy, sortOrder);
			query.addSortColumn(sort);
			sort = new SortColumn(Column.getColumn("AaaLogin", "LOGIN_ID"), sortOrder);
			query.addSortColumn(sort);
			sort = new SortColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), true);
			query.addSortColumn(sort);
			query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			// previousLoginId 0 with firstFill true means no entry is open yet. Each change of
			// login closes the open entry into membersList and uniqIds.
			Long previousLoginId = 0L;
			JSONObject hashtable = new JSONObject();
			Boolean firstFill = true;
			Set<Long> boardIdArray = new HashSet<>();
			while (dataSet.next()) {
				Long loginId = (Long) dataSet.getValue("LOGIN_ID");
				Long boardId = (Long) dataSet.getValue("BOARD_ID");
				String businessRole = getBoardName(boardId,rb);
				ArrayList requesterRoles = new ArrayList();
				// In uniqIdsOnly mode only the caller's uniqIds list is filled, without
				// duplicates, and membersList stays empty.
				if (uniqIdsOnly) {
					if (!uniqIds.contains(loginId.toString())) {
						uniqIds.add(loginId.toString());
					}
				}
				else {
					// isRequester with false ignores the technician STATUS, so a disabled
					// requester still shows roles. It is evaluated on every row, including further
					// rows of a login that is already open.
					if (isRequester(loginId,false)) {
						requesterRoles = RequesterPolicyHandler.getRequesterRolesForUser(loginId);
					}
					if (!previousLoginId.equals(loginId)) {
						if (firstFill) {
							firstFill = false;
						}
						else {
							hashtable.put("BUSINESS_ROLE_ARRAY", boardIdArray);
							membersList.put(String.valueOf(previousLoginId), hashtable);
							uniqIds.add(String.valueOf(previousLoginId));
							boardIdArray = new HashSet<>();
						}
						previousLoginId = loginId;
						hashtable = new JSONObject();
						// String values among WORKFLOW_TECH_PROPS are passed through rb.getString,
						// so stored text is treated as a possible resource key.
						for (String string : WorkFlowUtil.WORKFLOW_TECH_PROPS) {
							Object val = dataSet.getValue(string);
							if(val instanceof String){
								hashtable.put(string,rb.getString((String)val));
							}
							else{
								hashtable.put(string,val);
							}
						}
						if(dataSet.getValue("DOMAINNAME").toString().equalsIgnoreCase("ADManager Plus Authentication") && isZMONITEnabled){
							hashtable.put("DOMAINNAME", rb.getString("admp.common.zmonit_admp_disp_name"));					
						}
						hashtable.put("BUSINESS_ROLE", businessRole);
						boardIdArray.add(boardId);
						JSONObject uniqueId = new JSONObject();
						uniqueId.put(loginId.toString(), rb.getString((String)dataSet.getValue("NAME")));
						hashtable.put("uniqueId", uniqueId);
						hashtable.put("chkBoxId", loginId.toString());
						hashtable.put("ClassType", "User");
						hashtable.put("REQUESTER_ROLE_NAME", requesterRoles);
						hashtable.put("Account Status", dataSet.getValue("STATUS"));
						hashtable.put("STATUS", dataSet.getValue("STATUS"));
					}
					else if (!boardIdArray.contains(boardId)) {
						String businessRoles = hashtable.getString("BUSINESS_ROLE");
						businessRoles = businessRoles + ", " + businessRole;
						hashtable.put("BUSINESS_ROLE", businessRoles);
						boardIdArray.add(boardId);
					}
				}

			}
			// The last open entry is flushed after the loop, because no login change follows it.
			if (!firstFill) {
				hashtable.put("BUSINESS_ROLE_ARRAY", boardIdArray);
				membersList.put(previousLoginId.toString(), hashtable);
				uniqIds.add(previousLoginId.toString());

			}

		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
			try {
				if (dataSet != null) {
					dataSet.close();
				}
			}
			catch (Exception eds) {
				eds.printStackTrace();
			}
			try {
				if (connection != null) {
					connection.close();
				}
			}
			catch (Exception econn) {
				econn.printStackTrace();
			}
		}

		return membersList;
	}

	private static SortColumn getWFTechnicianSortColumn(String sortColumn,Boolean sortOrder){
		String tableName = "";
		// Only FULL_NAME, EMAIL_ADDRESS, NAME and DOMAINNAME are used as given; any other value
		// falls back to AaaUser.FULL_NAME. A null sortColumn makes the String switch throw
		// NullPointerException, which getTechnicians' catch prints, returning an empty result.
		switch(sortColumn) {
			case "FULL_NAME": case "EMAIL_ADDRESS":
				tableName = "AaaUser";
				break;
			case "NAME": case "DOMAINNAME":
				tableName = "AaaLogin";
				break;
			default:
				tableName = "AaaUser";
				sortColumn = "FULL_NAME";
		}
		return new SortColumn(Column.getColumn(tableName, sortColumn), sortOrder);
	}

	private static Criteria getCriteria(String userType) {
		Criteria criteria = null;
		// HelpDeskUser and SelfServiceUser differ only in the comparator used against the
		// DomainUser role name. Any other userType leaves the criteria null.
		if(userType.equalsIgnoreCase("HelpDeskUser")) {
			criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "DomainUser", 1);
		}
		else if(userType.equalsIgnoreCase("SelfServiceUser")){
			criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "DomainUser", 0);
		}
		// A missing HelpDeskUsers count is taken as '0'. In the free edition, or with a standard
		// license and a count of 0, the result is further limited to the admin login.
		String noOfUsers = (LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers"));
		if (noOfUsers == null)
		{
			noOfUsers = "0";
		}
		if(LicenseMgr.getInstance().isFreeEdition() || (noOfUsers.equals("0") && LicenseMgr.getInstance().isStandardLicense())) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), DelegationUtil.ADMIN_LOGIN_ID, 0));
		}
		return criteria;
	}

	/**
	 *  Return the HelpDesk technicians List
	 */
	public static ArrayList<Hashtable> getHelpDeskUsersList(String userType) throws Exception{
		ArrayList<Hashtable> usersList = new ArrayList<Hashtable>();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query;
			Criteria criteria = getCriteria(userType);
			// The query comes from the HelpDeskTechnician personality with the role and license
			// criteria built above.
			query = QueryConstructor.getForPersonality("HelpDeskTechnician", criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			ArrayList keys = new ArrayList();
			while (dataSet.next()) {
				// Rows are deduplicated on NAME followed by DOMAINNAME, keeping the first, so a
				// login that appears in several rows is listed once.
				String key = dataSet.getValue("NAME").toString() + dataSet.getValue("DOMAINNAME").toString();
				if (keys.contains(key)) {
					continue;
				}
				else {
					keys.add(key);
				}
				Hashtable hashtable = new Hashtable();
				for (String string : WorkFlowUtil.WORKFLOW_USER_PROPS){
					hashtable.put(string,dataSet.getValue(string));
				}

				usersList.add(hashtable);
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (QueryConstructionException e) {
			e.printStackTrace();
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return usersList;
	}

	/**
	 *  Return the AvailableUserList
	 */
	public static ArrayList<Hashtable> getAvailableUserList() {
		ArrayList<Hashtable> usersList = new ArrayList<Hashtable>();
		Table joinTable = Table.getTable("AaaLogin");
		Table userTable = Table.getTable("AaaUser");
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// Every login joined to its user record, with no filter.
			SelectQuery query = new SelectQueryImpl(joinTable);
			Join join1 = new Join(joinTable, userTable,	new String[] { "USER_ID" },	new String[] { "USER_ID" }, 2);
			query.addJoin(join1);
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				Hashtable hashtable = new Hashtable();
				Long loginId = (Long) dataSet.getValue("LOGIN_ID");
				for (String string : WorkFlowUtil.WORKFLOW_USER_PROPS){
					hashtable.put(string,dataSet.getValue(string));
				}

				usersList.add(hashtable);
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (QueryConstructionException e) {
			e.printStackTrace();
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return usersList;
	}

	/**
	 * Return the ReportsDelegated
	 */
	public static Boolean isReportsDelegated(Long requesterId){
		HashSet<Long> actionList =  HelpdeskUtil.getTotalActionList(requesterId);
		// True when the requester's total action list holds id 3000.
		return actionList.contains(3000L);
	}

	public static Boolean isWorkflowUser(Long loginId) {
		Boolean check = false;
		ArrayList availableWFelementsList = WorkFlowUtil.getDistinctWFElement();
		try {
			Table baseTable = Table.getTable(ADSM_BOARD_MEMBERS);
			Criteria criteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, 0);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "*"));
			query.setCriteria(criteria);

			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator<?> it = dataObj.getRows(ADSM_BOARD_MEMBERS);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long boardId = (Long) r.get("BOARD_ID");
				// List.contains uses equals, and a Long never equals an Integer, so BOARD_ID is
				// turned into an Integer before the lookup; BOARD_ID 2 then matches element 2. A
				// single matching board is enough.
				if(availableWFelementsList.contains(Integer.valueOf(""+boardId))) {
					check = true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return check;

	}


	public static Long[] getRequesterRoleId(Long loginId){
		Long[] ids = null;
		ArrayList<Long> list = new ArrayList<>();

		try {
			// Returns the login's ADMP_ROLE_ID values: an empty array when there are none, and
			// null only when the lookup throws.
			Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping","LOGIN_ID"), loginId, 0);
			DataObject obj = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
			if(!obj.isEmpty()) {
				Iterator it = obj.getRows("ADMPUsersRoleMapping");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Long id = (Long)r.get("ADMP_ROLE_ID");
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

	public static Hashtable getRequestorRoles(Long loginId){
		Hashtable requestorRoles = new Hashtable();
		try {
			if (isRequester(loginId)) {
				// One empty Properties is registered per subcategory title at indices 1 to 16
				// before the query, so each row found later has a bucket to fill.
				for (int i = 1; i <= 16; i++) {
					Properties RequesterActionAndRoles = new Properties();
					requestorRoles.put(WorkFlowUtil.WORKFLOW_SUBCATAGORY_TITLES[i], RequesterActionAndRoles);
				}
				ArrayList requestTypesList =  getAllAuthorizedRequestTypesList(loginId);
				// Long.valueOf makes this call remove(Object), deleting the value 1001, rather
				// than remove(int), which would delete by position.
				requestTypesList.remove(Long.valueOf(1001L));
				requestTypesList.remove(FcLayoutRhsConstants.GROUP_CREATE_CHOOSE_TEMPLATE_ACTION_ID);
				Long[] requestTypes = new Long[requestTypesList.size()];
				for(int i=0;i<requestTypesList.size();i++){
					requestTypes[i] = (Long)requestTypesList.get(i);
				}
				Table aDSMWorkFlowActions = Table.getTable(WFRuleConstants.ADSMWorkFlowActions);
				SelectQuery query = new SelectQueryImpl(aDSMWorkFlowActions);
				Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"WF_ACTION_ID"), requestTypes, 8);
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"WF_ACTION_ID"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"WF_ACTION_NAME"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"SUB_CATEGORY"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"CATEGORY"));
				query.addSortColumn(new SortColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"DISPLAY_PRIORITY"), true)); 
				query.setCriteria(criteria);
				DataObject dataObj = DataAccess.get(query);
				Iterator it = dataObj.getRows("ADSMWorkFlowActions");
				while (it.hasNext()) {
					Row r = (Row)it.next();
					// Each action name is stored with its id as text inside its subcategory's
					// Properties; the query sorts on DISPLAY_PRIORITY.
					String title = WorkFlowUtil.WORKFLOW_SUBCATAGORY_TITLES[((Integer)r.get("SUB_CATEGORY")).intValue()];
					Properties requesterActionAndRoles = (Properties)requestorRoles.get(title);
					requesterActionAndRoles.put((String)r.get("WF_ACTION_NAME"), r.get("WF_ACTION_ID").toString());
					requestorRoles.put(title, requesterActionAndRoles);
				}
				LOGGER.info("Subcategory Id for the Requester is: "+requestorRoles);
			}
		}catch (Exception e) {e.printStackTrace();}
		return requestorRoles;
	}

	public static JSONArray getRequestorRolesForWFDisplayJson(Long loginId,int type,AdventNetResourceBundle rb){

		JSONArray requestorRolesList = new JSONArray();
		Hashtable requestorRoles = new Hashtable();
		String title;
		JSONArray ChildList;
		try {
			boolean requester = isRequester(loginId);
			// Non-requesters get content only for types 1, 3 and 4; for type 0 or any other type
			// they get an empty array.
			if (requester || type == 1 || type==3 || type==4) {
				// Category buckets cover indices 1 to the end of WORKFLOW_CATEGORY_TITLES; index 0
				// is skipped here and in the output loop.
				for (int i = 1; i < WorkFlowUtil.WORKFLOW_CATEGORY_TITLES.length; i++) {
					ArrayList<Hashtable> RequesterActionAndRoles = new ArrayList<>();
					requestorRoles.put(WorkFlowUtil.WORKFLOW_CATEGORY_TITLES[i], RequesterActionAndRoles);
				}
				Table aDSMWorkFlowActions = Table.getTable(WFRuleConstants.ADSMWorkFlowActions);
				SelectQuery query = new SelectQueryImpl(aDSMWorkFlowActions);
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"WF_ACTION_ID"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"WF_ACTION_NAME"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"SUB_CATEGORY"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"CATEGORY"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"DISPLAY_PRIORITY"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"SELF_WF_ACTION_NAME"));
				query.addSortColumn(new SortColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"CATEGORY"), true));
				query.addSortColumn(new SortColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"SUB_CATEGORY"), false));
				query.addSortColumn(new SortColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"DISPLAY_PRIORITY"), true));
				Long[] actionIds = getActionIdsForCategory(loginId,type);
				// Restricted to the action ids chosen for this type, plus a condition on
				// DISPLAY_PRIORITY against zero using comparator 1.
				Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_ID"),actionIds,8)
						.and(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "DISPLAY_PRIORITY"), Integer.valueOf(0), 1);
				query.setCriteria(criteria);
				DataObject dataObj = DataAccess.get(query);
				Iterator it = dataObj.getRows("ADSMWorkFlowActions");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					title = WorkFlowUtil.WORKFLOW_CATEGORY_TITLES[((Integer) r.get("CATEGORY")).intValue()];
					ArrayList<Hashtable> requesterActionAndRoles = (ArrayList<Hashtable>) requestorRoles.get(title);
					Hashtable actionmap = new Hashtable();
					String actionId =  r.get("WF_ACTION_ID").toString();
					// For type 0, or type 4 for a requester, a few action ids get a
					// category-specific label key and the rest use WF_ACTION_NAME. Otherwise
					// non-admin users of types 3 and 4 see SELF_WF_ACTION_NAME, and everyone else
					// sees WF_ACTION_NAME.
					if(type==0 ||(type == 4 && requester)) {
						switch (actionId) {
							case "21":
								actionmap.put("ACTION_NAME",rb.getString("admp.workflow.layout.createrequest.category_single_user_creation"));
								break;
							case "22":
								actionmap.put("ACTION_NAME",rb.getString("admp.workflow.layout.createrequest.category_bulk_user_creation"));
								break;
							case "38":
								actionmap.put("ACTION_NAME",rb.getString("admp.reports.report_actions.create_request.options.modify_managed_by_of_computer"));
								break;
							case "40":
								actionmap.put("ACTION_NAME",rb.getString("admp.workflow.layout.createrequest.category_single_computer_creation"));
								break;
							case "43":
								actionmap.put("ACTION_NAME",rb.getString("admp.workflow.layout.createrequest.category_single_group_creation"));
								break;
							case "52":
								actionmap.put("ACTION_NAME",rb.getString("admp.workflow.layout.createrequest.category_single_contact_creation"));
								break;
							default:
								actionmap.put("ACTION_NAME",rb.getString((String) r.get("WF_ACTION_NAME")));
						}
					}else{
						if(!loginId.equals(DelegationUtil.ADMIN_LOGIN_ID) && (type == 3 || type == 4)) {
							actionmap.put("ACTION_NAME", rb.getString((String) r.get("SELF_WF_ACTION_NAME")));
						}else{
							actionmap.put("ACTION_NAME", rb.getString((String) r.get("WF_ACTION_NAME")));
						}
					}
					actionmap.put("ACTION_ID",actionId);
					requesterActionAndRoles.add(actionmap);
					requestorRoles.put(title, requesterActionAndRoles);
				}

				// Every category is emitted, including empty ones, each with ACTIONS and a
				// localized TITLE; for types 1 and 3 the category index is also set as ACTION_ID.
				for(Integer i=1;i<WorkFlowUtil.WORKFLOW_CATEGORY_TITLES.length;i++){
					JSONObject RequesterActionAndRoles = new JSONObject();
					RequesterActionAndRoles.put("ACTIONS",FcJSONUtility.listToJSONArray((ArrayList) requestorRoles.get(WorkFlowUtil.WORKFLOW_CATEGORY_TITLES[i])));
					RequesterActionAndRoles.put("TITLE",rb.getString(WorkFlowUtil.WORKFLOW_CATEGORY_TITLES[i]));
					// Type 1 adds fixed child entries under CHILD_LIST for categories 1, 2 and 3
					// and under CHILD_LISTS for category 5; type 3 adds only the category 5
					// CHILD_LISTS.
					if(type==1 ){
						if(i==1) {
							ChildList = new JSONArray();
							JSONObject actionmap = new JSONObject();
							actionmap.put("ACTION_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.choose_template"));
							actionmap.put("ACTION_ID", "1001");
							ChildList.put(actionmap);
							actionmap = new JSONObject();
							actionmap.put("ACTION_NAME", rb.getString("admp.mgmt.fc_layout_common.copy_user_attribute"));
							actionmap.put("ACTION_ID", "1474");
							ChildList.put(actionmap);
							RequesterActionAndRoles.put("CHILD_LIST",ChildList);
						}else if(i==2){
							ChildList = new JSONArray();
							JSONObject actionmap = new JSONObject();
							actionmap.put("ACTION_NAME",rb.getString("admp.deleg.hdt_deleg.cre_role.choose_template"));
							actionmap.put("ACTION_ID",FcLayoutRhsConstants.GROUP_CREATE_CHOOSE_TEMPLATE_ACTION_ID);
							ChildList.put(actionmap);
							actionmap = new JSONObject();
							actionmap.put("ACTION_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.copy_groups"));
							actionmap.put("ACTION_ID","5625");
							ChildList.put(actionmap);
							RequesterActionAndRoles.put("CHILD_LIST",ChildList);
						} else if(i==3){
							ChildList = new JSONArray();
							JSONObject actionmap = new JSONObject();
							actionmap.put("ACTION_NAME",rb.getString("admp.deleg.hdt_deleg.cre_role.choose_template"));
							actionmap.put("ACTION_ID",FcLayoutRhsConstants.COMPUTER_CREATE_CHOOSE_TEMPLATE_ACTION_ID);
							ChildList.put(actionmap);
							RequesterActionAndRoles.put("CHILD_LIST",ChildList);
						}else if(i==5){
							ChildList = new JSONArray();
							JSONObject actionmap = new JSONObject();
							actionmap.put("ACTION_NAME",rb.getString("admp.common.text.ntfs"));
							actionmap.put("ACTION_ID","5010");
							actionmap.put("CAT_ID","5");
							ChildList.put(actionmap);
							actionmap = new JSONObject();
							actionmap.put("ACTION_NAME", rb.getString("admp.common.text.dfs"));
							actionmap.put("ACTION_ID","5011");
							actionmap.put("CAT_ID","5");
							ChildList.put(actionmap);
							RequesterActionAndRoles.put("CHILD_LISTS",ChildList);
						}
						RequesterActionAndRoles.put("ACTION_ID",i.toString());
					}
					else if(type==3){
						if (i==5 )	RequesterActionAndRoles.put("CHILD_LISTS", new JSONArray().put(new JSONObject().put("ACTION_NAME", rb.getString("admp.common.text.ntfs")).put("ACTION_ID", "5010").put("CAT_ID", "5")).put(new JSONObject().put("ACTION_NAME", rb.getString("admp.common.text.dfs")).put("ACTION_ID", "5011").put("CAT_ID", "5")));
						RequesterActionAndRoles.put("ACTION_ID",i.toString());
					}
					requestorRolesList.put(RequesterActionAndRoles);
				}
			LOGGER.info("Category Id for the Requester is: " + requestorRoles);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestorRolesList;
	}

	private static Long[] getActionIdsForCategory(long loginId,int type){
		Set<Long> actionIds = new HashSet<>();
		// Types 1 and 4 take the role-based ids minus a fixed set of constants and 5010/5011.
		if(type == 1 ||type == 4 ) {
			actionIds.addAll(getAllAuthorizedRequestTypesList(loginId));
			actionIds.remove(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID);
			actionIds.remove(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID);
			actionIds.remove(WorkFlowUtil.SSP_WF_APPROVAL_PASSWORD_ACTION_ID);
			actionIds.remove(WorkFlowUtil.SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID);
			actionIds.remove(DelegationUtil.CREATE_USER_ACTION_ID);
			actionIds.remove(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID);
			actionIds.remove(DelegationUtil.COPY_USER_ACTION_ID);
			actionIds.remove(DelegationUtil.COPY_GROUP_ACTION_ID);
			actionIds.remove(5010L);
			actionIds.remove(5011L);
		}
		// Types 3 and 4 add self ids: every supported self id for the admin, otherwise the
		// permitted ones minus 5010/5011. For type 4 the first branch's removals run before this,
		// so the admin's supported self ids are kept in full.
		if(type == 3 || type ==4) {
			if (loginId == DelegationUtil.ADMIN_LOGIN_ID) {
				actionIds.addAll(WorkFlowUtil.getSupportedSelfActionIds());
			}
			else {
				actionIds.addAll(getAuthorizedSelfRequestTypesList(loginId));
				actionIds.remove(5010L);
				actionIds.remove(5011L);
			}
		}
		// Type 0 takes the role-based ids minus a different fixed set. Any type other than 0, 1, 3
		// or 4 yields an empty array, and the HashSet leaves the order unspecified.
		if(type == 0){
			actionIds.addAll(getAllAuthorizedRequestTypesList(loginId));
			actionIds.remove(1001L);
			actionIds.remove(1474L);
			actionIds.remove(5625L);
			actionIds.remove(FcLayoutRhsConstants.GROUP_CREATE_CHOOSE_TEMPLATE_ACTION_ID);
			actionIds.remove(5010L);
			actionIds.remove(5011L);
		}

		return actionIds.toArray(new Long[0]);
	}

	public static Boolean isRequester(Long loginId) {
		// Defaults to requiring STATUS ACTIVE on the technician row.
		return isRequester(loginId,true);
	}

	/**
	 *  Return Boolean value whether service user is requester or not
	 */

	public static Boolean isRequester(Long loginId, Boolean checkIsDisabled) {
		Boolean check = false;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ADSM_WF_TECHNICIANS));
			// True only when the login has both a technician row and a board row for the requester
			// board. The optional status check applies to the technician row, not to the board
			// row.
			selectQuery.addJoin(new Join(Table.getTable(ADSM_WF_TECHNICIANS), Table.getTable(ADSM_BOARD_MEMBERS), new String [] {"LOGIN_ID"}, new String [] {"LOGIN_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn(ADSM_WF_TECHNICIANS, "LOGIN_ID"), loginId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), REQUESTER_BOARD_ID, 0));
			if(checkIsDisabled) {
				criteria = criteria.and(new Criteria(Column.getColumn(ADSM_WF_TECHNICIANS, "STATUS"), "ACTIVE", 0));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(ADSM_WF_TECHNICIANS, "LOGIN_ID"));

			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObj.isEmpty()) {
				check = true;
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return check;
	}

	public static boolean isRequestCreated(Long loginId) {
		boolean isRequestCreated = false;
		try {
			// True when any request names the login as REQUESTER.
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequests","REQUESTER"),loginId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", criteria);
			if(!dataObject.isEmpty()) {
				isRequestCreated = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isRequestCreated;
	}

	/**
	 * Remove the requester from the Requester,RequesterTypeMapping Table
	 */
	public static String removeRequester(Long requesterId) {
		String message = "admp.workflow.requester.add_requester.status_msg.requester_removed";
		try {
			LOGGER.info("Going to remove the requester " + requesterId);
			// ADSMRequesterTypeMapping is keyed by REQUESTER_ID and the other tables by LOGIN_ID.
			// Each delete is its own call, so when one fails the earlier ones are not undone here,
			// and the exception message is returned instead of the success key. Technician and
			// board rows are not removed.
			String[] tableNames = new String [] {"ADSMRequesterTypeMapping", "ADMPRequesterRoleMapping", "ADMPRequesterOUMapping"};
			for (int index = 0; index < tableNames.length; index++ ) {
				String col = "LOGIN_ID";
				if(tableNames[index].equalsIgnoreCase("ADSMRequesterTypeMapping")) {
					col = "REQUESTER_ID";
				}
				Criteria criteria = new Criteria(Column.getColumn(tableNames[index], col),requesterId, 0);
				CommonUtil.getPersistence().delete(criteria);
			}
			Criteria criteria = new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "LOGIN_ID"), requesterId, 0);
			CommonUtil.getPersistence().delete(criteria);
			criteria = new Criteria(Column.getColumn("ADMPRequesterAllfileserverMap", "LOGIN_ID"), requesterId, 0);
			CommonUtil.getPersistence().delete(criteria);
		}
		catch(DataAccessException e){
			message = e.getMessage();
			e.printStackTrace();
		}
		return message;
	}

	public static ArrayList getAllAuthorizedRequestTypesList(Long loginId){
		return getAllAuthorizedRequestTypesList(loginId,null);
	}

	/**
	 * <p> Gets all authorized request types list for the login id</p>
	 */
	public static ArrayList getAllAuthorizedRequestTypesList(Long loginId,String domainName) {
		ArrayList requestTypes = new ArrayList();
		Table baseTable = Table.getTable("ADMPRequesterRoleMapping");
		Table joinTable = Table.getTable("ADSMRequesterRolePermissions");
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterRoleMapping","LOGIN_ID"), loginId, 0);
			// The domain narrows the role mappings only for non-admin logins with a non-blank
			// domainName.
			if(StringUtils.isNotBlank(domainName) && !loginId.equals(DelegationUtil.ADMIN_LOGIN_ID)) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADMPRequesterRoleMapping","DOMAIN_NAME"), domainName, 0));
			}
			Join join = new Join(baseTable, joinTable,new String[] { "REQUESTER_ROLE_ID" },new String[] { "REQUESTER_ROLE_ID" }, 2);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn("ADSMRequesterRolePermissions", "*"));
			query.addJoin(join);
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMRequesterRolePermissions", "WF_ACTION_ID"), false));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("ADSMRequesterRolePermissions");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				// Each action id is collected once, in the order the query returns them.
				if(!requestTypes.contains(r.get("WF_ACTION_ID"))){
					requestTypes.add(r.get("WF_ACTION_ID"));
				}
			}
			// When no role grants anything, the requester's ADSMRequesterTypeMapping rows are used
			// instead.
			if (requestTypes.isEmpty()) {
				requestTypes = getRequestTypesList(loginId);
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		// Whenever 1474 is present, 1092 is appended, also after the fallback or an error; [1474,
		// 20] becomes [1474, 20, 1092].
		if( requestTypes.contains(1474L) ) {
			requestTypes.add(Long.valueOf(1092L));
		}
		return requestTypes;
	}

	public static List<Long> getAuthorizedSelfRequestTypesList(long loginId) {
		if(SelfRequesterUtil.isSelfRequester(loginId)){
			return getAuthorizedSelfRequestTypesList();
		}
		return new ArrayList<>();
	}

	public static List<Long> getAuthorizedSelfRequestTypesList() {
		List<Long> requestTypes = new ArrayList<>();
		try {
			// Self-request permissions are stored under REQUESTER_ROLE_ID -1 and are kept only
			// when WorkFlowUtil lists the id as a supported self action.
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequesterRolePermissions","REQUESTER_ROLE_ID"), -1L, 0);
			Iterator<?> it = CommonUtil.getPersistence().get("ADSMRequesterRolePermissions", criteria).getRows("ADSMRequesterRolePermissions");
			while (it.hasNext()) {
				Long actionId = (Long)((Row) it.next()).get("WF_ACTION_ID");
				if(WorkFlowUtil.getSupportedSelfActionIds().contains(actionId)){
					requestTypes.add(actionId);
				}
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return requestTypes;
	}

	public static ArrayList getAuthorizedDomainListForCatagory(Long loginId){
		return getAuthorizedDomainListForCatagory(loginId,null);
	}
	/**
	 * <p> Gets the authorized domain names for requester</p>
	 */
	public static ArrayList getAuthorizedDomainListForCatagory(Long loginId,Integer catagoryId){
		ArrayList authorizedDomainList = new ArrayList();
		try {
			Table baseTable = Table.getTable("ADMPRequesterRoleMapping");
			Table joinTable1 = Table.getTable("ADSMRequesterRolePermissions");
			Table joinTable2 = Table.getTable("ADSMWorkFlowActions");
			Table joinTable3 = Table.getTable("ADSMDomainConfiguration");
			SelectQuery query = null;
			// Non-admin logins get the domains of their role mappings, optionally limited to one
			// subcategory; the admin gets every configured domain from the domain cache.
			if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterRoleMapping","LOGIN_ID"), loginId, 0);
				if (catagoryId != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMWorkFlowActions","SUB_CATEGORY"), catagoryId, 0));
				}
				query = new SelectQueryImpl(baseTable);
				Join join = new Join(baseTable, joinTable1, new String[] { "REQUESTER_ROLE_ID" }, new String[] { "REQUESTER_ROLE_ID" }, 2);
				Join join1 = new Join(joinTable1, joinTable2, new String[] { "WF_ACTION_ID" }, new String[] { "WF_ACTION_ID" }, 2);
				Join join2 = new Join(baseTable,joinTable3, new String[] { "DOMAIN_NAME" }, new String[] { "DOMAIN_NAME" },1);
				query.setCriteria(criteria);
				query.addJoin(join);
				query.addJoin(join1);
				query.addJoin(join2);
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DEFAULT_NAMING_CONTEXT"));
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "IS_DEFAULT_DOMAIN"));
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "USER_DISTINGUISHED_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "MESSAGE"));
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration","DOMAIN_DNS_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration","DOMAIN_FLAT_NAME"));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if (!dataObject.isEmpty()) {
					Iterator itr = dataObject.getRows("ADSMDomainConfiguration");
					while (itr.hasNext()) {
						Row r = (Row) itr.next();
						Properties prop = new Properties();
						prop.put("DOMAIN_NAME", r.get("DOMAIN_NAME"));
						prop.put("DEFAULT_NAMING_CONTEXT", r.get("DEFAULT_NAMING_CONTEXT"));
						prop.put("IS_DEFAULT_DOMAIN", r.get("IS_DEFAULT_DOMAIN"));
						String uName = (String)r.get("USER_DISTINGUISHED_NAME");
						// A null or empty user DN is shown as '-'.
						if(uName == null || uName.equals("")){uName = "-";}
						prop.put("USER_DISTINGUISHED_NAME", uName);
						prop.put("MESSAGE", r.get("MESSAGE"));
						prop.put("DOMAIN_DNS_NAME", r.get("DOMAIN_DNS_NAME"));
						prop.put("DOMAIN_FLAT_NAME", r.get("DOMAIN_FLAT_NAME"));
						authorizedDomainList.add(prop);
					}
				}
			}
			else {
				ArrayList configuredDomains = DomainUtil.getConfiguredDomainNamesList();
				for(int k=0; k< configuredDomains.size(); k++) {
					String domainName = (String)configuredDomains.get(k);
					Properties domainProps=DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
					Properties prop = new Properties();
					prop.put("DOMAIN_NAME", (String)domainProps.get("DOMAIN_NAME"));
					prop.put("DEFAULT_NAMING_CONTEXT", (String)domainProps.get("DEFAULT_NAMING_CONTEXT"));
					prop.put("IS_DEFAULT_DOMAIN", (String)domainProps.get("IS_DEFAULT_DOMAIN"));
					String uName = (String)domainProps.get("USER_DISTINGUISHED_NAME");
					if(uName == null || uName.equals("")){uName = "-";}
					prop.put("USER_DISTINGUISHED_NAME", uName);
					prop.put("MESSAGE", (String)domainProps.get("MESSAGE"));
					prop.put("DOMAIN_DNS_NAME", (String)domainProps.get("DOMAIN_DNS_NAME"));
					prop.put("DOMAIN_FLAT_NAME", (String)domainProps.get("DOMAIN_FLAT_NAME"));
					authorizedDomainList.add(prop); 
				}

			}
			// With nothing found on either path, the list from HDTDomainHandler is returned
			// instead.
			if(authorizedDomainList.isEmpty()){
				authorizedDomainList = HDTDomainHandler.getConfiguredList(loginId);
				System.out.println(" Data Object is empty");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return authorizedDomainList;
	}

	/**
	 * <p> Get the selected domain for the WfAction Id</p>
	 */
	public static ArrayList<String> getSelectedDomainForWFActionId(Long loginId, Integer categoryId, Long WFActionId) {
		ArrayList<String> selectedDomain = new ArrayList<String>();
		try {
			// The admin gets an empty list. Other logins get the domains of role mappings that
			// grant this action in this subcategory.
			if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				Criteria criteria = new Criteria(
						Column.getColumn("ADMPRequesterRoleMapping",
								"LOGIN_ID"), loginId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn(
						"ADSMWorkFlowActions", "SUB_CATEGORY"), categoryId,
						0));
				criteria = criteria.and(new Criteria(Column.getColumn(
						"ADSMRequesterRolePermissions", "WF_ACTION_ID"),
						WFActionId, 0));

				SelectQuery query = new SelectQueryImpl(Table
						.getTable("ADMPRequesterRoleMapping"));
				query.addJoin(new Join(Table
						.getTable("ADMPRequesterRoleMapping"), Table
						.getTable("ADSMRequesterRolePermissions"),
						new String[] { "REQUESTER_ROLE_ID" },
						new String[] { "REQUESTER_ROLE_ID" }, 1));
				query.addJoin(new Join(Table
						.getTable("ADSMRequesterRolePermissions"), Table
						.getTable("ADSMWorkFlowActions"),
						new String[] { "WF_ACTION_ID" },
						new String[] { "WF_ACTION_ID" }, 1));
				query.addJoin(new Join(Table
						.getTable("ADMPRequesterRoleMapping"), Table
						.getTable("ADSMDomainConfiguration"),
						new String[] { "DOMAIN_NAME" },
						new String[] { "DOMAIN_NAME" }, 1));
				query.setCriteria(criteria);
				query.addSelectColumn(Column.getColumn(
						"ADSMDomainConfiguration", "DOMAIN_NAME"));

				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if (!dataObject.isEmpty()) {
					Iterator itr = dataObject.getRows("ADSMDomainConfiguration");
					while (itr.hasNext()) {
						Row r = (Row) itr.next();
						selectedDomain.add( (String)r.get("DOMAIN_NAME") );
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return selectedDomain;
	}

	public static ArrayList getAuthorizedDomainList(Long loginId){
		return getAuthorizedDomainList(loginId,null,null);
	}
	public static ArrayList getAuthorizedDomainList(Long loginId, Long actionId){
		return getAuthorizedDomainList(loginId,null,actionId);
	}
	public static ArrayList getAuthorizedDomainList(Long loginId, Integer catagoryId){
		return getAuthorizedDomainList(loginId,catagoryId,null);
	}
	/**
	 * Retrieves the Authorized domain list
	 */
	public static ArrayList getAuthorizedDomainList(Long loginId,Integer catagoryId,Long actionId) {
		ArrayList authorizedDomainList = new ArrayList();
		try {
			Table baseTable = Table.getTable("ADMPRequesterRoleMapping");
			Table joinTable1 = Table.getTable("ADSMRequesterRolePermissions");
			Table joinTable2 = Table.getTable("ADSMWorkFlowActions");
			Table joinTable3 = Table.getTable("ADSMDomainConfiguration");

			SelectQuery query = null;
			// For non-admin logins the domain names come from role mappings, filtered by
			// subcategory and, when actionId is given, by MGMT_ACTION_ID rather than WF_ACTION_ID.
			if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "LOGIN_ID"), loginId, 0);
				if(catagoryId!=null) {
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMWorkFlowActions", "SUB_CATEGORY"), catagoryId, 0));
				}
				if(actionId!=null) {
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMWorkFlowActions", "MGMT_ACTION_ID"), actionId, 0));
				}
				query = new SelectQueryImpl(baseTable);
				Join join = new Join(baseTable, joinTable1, new String[] { "REQUESTER_ROLE_ID" }, new String[] { "REQUESTER_ROLE_ID" }, 2);
				Join join1 = new Join(joinTable1, joinTable2, new String[] { "WF_ACTION_ID" }, new String[] { "WF_ACTION_ID" }, 2);
				Join join2 = new Join(baseTable,joinTable3, new String[] { "DOMAIN_NAME" }, new String[] { "DOMAIN_NAME" },1);
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DEFAULT_NAMING_CONTEXT"));
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "IS_DEFAULT_DOMAIN"));
				query.setCriteria(criteria);
				query.addJoin(join);
				query.addJoin(join1);
				query.addJoin(join2);
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if (!dataObject.isEmpty()) {
					Iterator itr = dataObject.getRows("ADSMDomainConfiguration");
					while (itr.hasNext()) {
						Row r = (Row) itr.next();
						authorizedDomainList.add( (String)r.get("DOMAIN_NAME") );
					}
				}
				else {
					System.out.println(" Data Object is empty");
				}
			}
			else {
				// The admin gets a shallow copy of the configured domain names, so changing the
				// returned list leaves the source list unchanged; a null source yields an empty
				// list.
				ArrayList configuredDomainsList = DomainUtil.getConfiguredDomainNamesList();
				if(configuredDomainsList != null)
					authorizedDomainList = (ArrayList)configuredDomainsList.clone();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return authorizedDomainList;
	}

	/**
	 * Retrieves the Authorized OU list
	 */
	public static ArrayList getOUList(String domainName, Long loginId) {
		ArrayList ouList = new ArrayList();
		try {
			Table baseTable = Table.getTable("ADSMOUDetails");
			Table joinTable = Table.getTable("ADMPRequesterOUMapping");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
			query.addSelectColumn(Column.getColumn("ADMPRequesterOUMapping", "*"));
			// Returns the DNs of the OUs mapped to the requester within one domain.
			Criteria crit = new Criteria(Column.getColumn("ADMPRequesterOUMapping","LOGIN_ID"), loginId, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, 0));
			query.setCriteria(crit);

			DataObject roleObj = CommonUtil.getPersistence().get(query);
			Iterator it = roleObj.getRows("ADSMOUDetails");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				ouList.add(r.get("DISTINGUISHED_NAME"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ouList;
	}

	public static JSONArray getOutputFilter(AdventNetResourceBundle rb) throws Exception{
		// Builds four option groups: 'all' with an empty value, domains, the five boards with
		// localized names, and object types (User, Group, OU, all users, all managers).
		JSONArray filtersList = new JSONArray();
		JSONObject filtersDetails = new JSONObject();
		filtersDetails.put("label","");
		JSONObject json = new JSONObject();
		json.put("label",rb.getString("admp.auto.common.text.all"));
		json.put("value","");
		filtersDetails.put("optionList", new JSONArray().put(json));
		filtersDetails.put("value","");
		filtersList.put(filtersDetails);
		filtersDetails = new JSONObject();
		filtersDetails.put("label",rb.getString("admp.auto.common.text.domains"));
		filtersDetails.put("value","selDomains");
		filtersDetails.put("optionList", ADMPGroupDelegationUtil.getDomainNames(false));
		filtersList.put(filtersDetails);
		filtersDetails = new JSONObject();
		filtersDetails.put("label",rb.getString("admp.deleg.hdt_deleg.hdd_reports.roles_selected"));
		filtersDetails.put("value","selBoardIds");
		JSONArray childList = new JSONArray();
		for (long boardId : new long[]{REQUESTER_BOARD_ID, REVIEWER_BOARD_ID, APPROVER_BOARD_ID, EXECUTOR_BOARD_ID, SELF_REQUESTER_BOARD_ID}){
			childList.put(new JSONObject().put("value",boardId).put("label",getBoardName(boardId,rb)));
		}
		filtersDetails.put("optionList", childList);
		filtersList.put(filtersDetails);
		filtersDetails = new JSONObject();
		filtersDetails.put("label","groupmanagement.view_object_list.object_type");
		filtersDetails.put("value","selobjectTypes");
		childList = new JSONArray();
		JSONObject details =  new JSONObject();

		details.put("value","User");
		details.put("label",rb.getString("admp.common.attrib_disp_name.user"));
		childList.put(details);

		details =  new JSONObject();
		details.put("value","Group");
		details.put("label",rb.getString("admp.deleg.hdt_deleg.mod_hdt.text_groups"));
		childList.put(details);

		details =  new JSONObject();
		details.put("value","OU");
		details.put("label","OU");
		childList.put(details);

		details =  new JSONObject();
		details.put("value","ALL_USERS");
		details.put("label",rb.getString("reports.advanced_filter.all"));
		childList.put(details);

		details =  new JSONObject();
		details.put("value","ALL_MANAGERS");
		details.put("label",rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.all_mgrs"));
		childList.put(details);

		filtersDetails.put("optionList",childList);
		filtersList.put(filtersDetails);
		return filtersList;
	}

	public static JSONArray getWfAdminTypes(AdventNetResourceBundle rb, boolean isEnabledHDT, boolean isHDT, String classType){
		JSONArray adminTypes = new JSONArray();
		// ALL_USERS offers only the self-requester board, disabled unless isHDT. ALL_MANAGERS
		// offers reviewer and approver, always enabled. Any other class offers requester and
		// reviewer, plus approver and executor for HDT users, disabled unless isEnabledHDT.
		if (Objects.equals(classType,"ALL_USERS")) {
			adminTypes.put(new JSONObject().put("value", SELF_REQUESTER_BOARD_ID).put("label", getBoardName(SELF_REQUESTER_BOARD_ID, rb)).put("hasDisabled", !isHDT));
		}
		else if(Objects.equals(classType,"ALL_MANAGERS")) {
			for (long boardId : new long[]{REVIEWER_BOARD_ID, APPROVER_BOARD_ID}){
				adminTypes.put(new JSONObject().put("value", boardId).put("label", getBoardName(boardId, rb)).put("hasDisabled",false));
			}
		}
		else{
			for (long boardId : new long[]{REQUESTER_BOARD_ID, REVIEWER_BOARD_ID}){
				adminTypes.put(new JSONObject().put("value", boardId).put("label", getBoardName(boardId, rb)).put("hasDisabled",false));
			}
			if (isHDT) {
				for (long boardId : getLicensedBoard()){
					adminTypes.put(new JSONObject().put("value", boardId).put("label", getBoardName(boardId,rb)).put("hasDisabled",!isEnabledHDT));
				}
			}
		}
		return adminTypes;
	}


	public static Boolean isHDTEditResendEnabled() {
		String showFailedRequests = (ADSMPersUtil.getTempParameter("HDT_RETRY_FAILED_REQUEST"));
		// Boolean.parseBoolean is true only for 'true' in any case, so a missing parameter means
		// the feature is off.
		return Boolean.parseBoolean(showFailedRequests);
	}

	public static boolean isRequesterAuthourized(Long requesterId, Long actionId) {
		try {
			// Requires an active requester and a role permission for this exact WF action id.
			if (!isRequester(requesterId)) {
				return false;
			}
			Table baseTable = Table.getTable("ADMPRequesterRoleMapping");
			Table joinTable = Table.getTable("ADSMRequesterRolePermissions");
			Criteria criteria  = new Criteria(Column.getColumn("ADMPRequesterRoleMapping","LOGIN_ID"), requesterId, 0);
			criteria  = criteria.and(new Criteria(Column.getColumn("ADSMRequesterRolePermissions","WF_ACTION_ID"), actionId, 0));
			Join join = new Join(baseTable, joinTable, new String [] {"REQUESTER_ROLE_ID"}, new String[] {"REQUESTER_ROLE_ID"}, 2);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn("ADSMRequesterRolePermissions","*"));
			query.addJoin(join);
			query.setCriteria(criteria);

			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("ADSMRequesterRolePermissions");
			if (!it.hasNext()) {
				return false;
			}
			Row r = (Row)it.next();
			Long actionId1 = (Long)r.get("WF_ACTION_ID");
			return true;

		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	public static boolean isAuthourizedRequester(Long requesterId, Long requestId) {
		try {
			Table baseTable = Table.getTable("ADSMRequests");
			// True only when the request exists and its REQUESTER is the given login.
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequests","REQUESTER"), requesterId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests","REQUEST_ID"),requestId, 0));
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn("ADSMRequests","REQUEST_ID"));
			query.setCriteria(criteria);

			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("ADSMRequests");
			if (!it.hasNext()) {
				return false;
			}
			else {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static Hashtable<String, Boolean> isUserAuthourizedForWFRequestTaskAction(WFViewRequest wfViewRequest,Long loginId ,Long requestId) {
		Hashtable<String, Boolean> isAuthourized = new Hashtable<String, Boolean>();
		try {
			// Task details are refreshed first, so the status, rule id and processed count read
			// below are current.
			wfViewRequest.updateWFTaskDetails();
			Integer wFstatusId = wfViewRequest.getWorkflowStatus();
			BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(wfViewRequest.getWfRuleId());
			// The rule's next element after the current status names the board that must act; a
			// committed request uses its own status instead.
			int currentWorkFlow = businessWorkflowRule.getNextElement(wFstatusId, wfViewRequest.getwFProcessedCount());
			if(wFstatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED)) {
				currentWorkFlow = wFstatusId;
			}

			Boolean isAuthorizedToManage = isAssignedWorkflowTechnician(requestId,wFstatusId, Long.valueOf(currentWorkFlow),loginId);
			Boolean isAutorized = false;
			// A committed request the user cannot manage through assignment may still be managed
			// when failed-request editing is on and the user modified it.
			if(!isAuthorizedToManage && wFstatusId.equals(WFRuleConstants.WORKFLOW_STATUS_COMMITED)){
				isAutorized=isAuthorizedToManageFailedRequests(requestId,loginId);
				isAuthorizedToManage =  isAutorized;
			}

			// Editing is allowed to anyone who may manage the request, and to the requester while
			// the status is created, requested or rejected.
			Boolean isAllowToEdit = isAuthorizedToManage || isRequesterAuthorizedToEdit(loginId,wfViewRequest.getRequester(), wFstatusId);
			Long boardId = null;
			// For these four statuses the status value itself is used as the board id of the view
			// check; for other statuses the check runs with no board.
			if (wFstatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_CREATED) || wFstatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_REVIEWED) || wFstatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_APPROVED) || wFstatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED)) {
				boardId = new Long(wFstatusId.intValue());
			}
			// The requester may always view. For others, a committed request whose rule has no
			// element after approval is checked against the approved status as its board.
			Boolean isAuthorizedToView = loginId.equals(wfViewRequest.getRequester());
			if (!isAuthorizedToView) {
				if (wFstatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED)) {
					if (BusinessWorkflowRule.getBusinessWorkflowRule(wfViewRequest.getWfRuleId()).getNextElement(WorkFlowUtil.WORKFLOW_STATUS_APPROVED, wfViewRequest.getwFProcessedCount()).intValue() == 0) {
						boardId = (long) WorkFlowUtil.WORKFLOW_STATUS_APPROVED;
					}
				}
				isAuthorizedToView = isAuthorizedToView(requestId, wFstatusId, boardId, loginId);
			}
			// When no element remains (0), users who failed the board check may still view through
			// assignment history or, for committed requests, through the failed-request
			// permission.
			if(currentWorkFlow == 0 && !isAuthorizedToView) {
				isAuthorizedToView = technicianAuthorizedForProcessedRequest(requestId,loginId);
				if(!isAuthorizedToView && wFstatusId.equals(WFRuleConstants.WORKFLOW_STATUS_COMMITED)){
					isAuthorizedToView=isAutorized;
				}
			}
			isAuthourized.put("isAuthorizedToManage", isAuthorizedToManage);
			isAuthourized.put("isAllowToEdit", isAllowToEdit);
			isAuthourized.put("isAuthorizedToView", isAuthorizedToView);
		}
		catch (Exception e) {
			e.printStackTrace();
			isAuthourized.put("isAuthorizedToManage", false);
			isAuthourized.put("isAllowToEdit", false);
			isAuthourized.put("isAuthorizedToView", false);
		}
		return isAuthourized;
	}


	public static Boolean technicianAuthorizedForProcessedRequest(Long requestId, Long loginId) {
		Boolean isAuthorized = false;
		try {
			SelectQuery selectQueryBoardMember = new SelectQueryImpl(Table.getTable(ADSM_BOARD_MEMBERS));
			selectQueryBoardMember.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"));
			selectQueryBoardMember.addSelectColumn(Column.getColumn(ADSM_BOARD_MEMBERS, "LOGIN_ID"));
			Criteria boardMemberCriteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, 0);
			selectQueryBoardMember.setCriteria(boardMemberCriteria);
			DataObject boardMemberdObj = CommonUtil.getPersistence().get(selectQueryBoardMember);
			// Only logins with some board row qualify; those rows are reused below.
			if(!boardMemberdObj.isEmpty()){
				String tableName = "WFRequestVsTechnicianMapping";
				SelectQuery selectQueryTechnicianMapping = new SelectQueryImpl(Table.getTable(tableName));
				selectQueryTechnicianMapping.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
				selectQueryTechnicianMapping.addSelectColumn(Column.getColumn(tableName, "LOGIN_ID"));
				selectQueryTechnicianMapping.addSelectColumn(Column.getColumn(tableName, "REQUEST_ID"));
				Criteria technicianMappingCriteria = new Criteria(Column.getColumn(tableName, "REQUEST_ID"), requestId, 0);
				technicianMappingCriteria = technicianMappingCriteria.and(new Criteria(Column.getColumn(tableName, "EXCLUDE_TYPE"), WFRuleConstants.EXCLUDED_NOT_ASSIGNED, 1));	//For getting the exclusion history
				selectQueryTechnicianMapping.setCriteria(technicianMappingCriteria);
				DataObject dObj = CommonUtil.getPersistence().get(selectQueryTechnicianMapping);
				// When the request has mapping rows, access needs one of them to be for this
				// login.
				if(!dObj.isEmpty()) {
					Criteria loginIdCriteria = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
					Row authourizedRow = dObj.getRow(tableName, loginIdCriteria);
					if(authourizedRow!=null){
						isAuthorized = true;
					}
				}
				else{
					// Without mappings, the request's NEXT_WORKFLOW_STATUS is negated and used as
					// a board id: a stored -3 requires a row for board 3 among the user's already
					// loaded board rows, whatever its status.
					tableName = "ADSMRequests";
					SelectQuery selectQueryWfRequests = new SelectQueryImpl(Table.getTable(tableName));
					selectQueryWfRequests.addSelectColumn(Column.getColumn(tableName, "REQUEST_ID"));
					selectQueryWfRequests.addSelectColumn(Column.getColumn(tableName, "NEXT_WORKFLOW_STATUS"));
					Criteria wfRequestCriteria = new Criteria(Column.getColumn(tableName, "REQUEST_ID"), requestId, 0);
					selectQueryWfRequests.setCriteria(wfRequestCriteria);
					dObj = CommonUtil.getPersistence().get(selectQueryWfRequests);
					if(!dObj.isEmpty()){
						Row row = dObj.getRow(tableName);
						if(row!=null){
							Integer nextWfStatus = ((Integer)row.get("NEXT_WORKFLOW_STATUS"));
							Criteria boardIdCriteria = new Criteria(Column.getColumn(ADSM_BOARD_MEMBERS, "BOARD_ID"), Integer.valueOf(-1 * nextWfStatus), 0);
							Row boardMemberRow = boardMemberdObj.getRow(ADSM_BOARD_MEMBERS, boardIdCriteria);
							if(boardMemberRow!=null){
								isAuthorized = true;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isAuthorized;
	}

	public static boolean deleteReviewer(Long loginId) throws DataAccessException {
		// Removes only the Reviewer role of the login's account; board and technician rows stay,
		// and failures propagate to the caller.
		Long roleId = AuthUtil.getRoleId("Reviewer");
		Long accountId =  TechnicianHandler.getAccountId(loginId);
		Criteria criteria1 = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, 0);
		criteria1 = criteria1.and(new Criteria( Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, 0));
		CommonUtil.getPersistence().delete(criteria1);
		return true;
	}

	public static boolean deleteWFTechnician(Long loginId) {
		boolean success = true;
		try {
			// Deletes the AaaUser rows behind the login. true is returned even when this fails,
			// since errors are only printed.
			Criteria selectCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", selectCriteria);
			Long userId = 0L;
			Row row;
			for (Iterator iterator = dataObject.getRows("AaaLogin"); iterator.hasNext();) {
				row = (Row) iterator.next();
				userId = (Long) row.get("USER_ID");
				Criteria deleteCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
				CommonUtil.getPersistence().delete(deleteCriteria);

			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public static void enableForcedOutUser(Long loginId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ADSM_WF_TECHNICIANS));
			// Acts only on a FORCEDOUT technician row. That row becomes ACTIVE and is saved, then
			// updateStatus with DISABLED turns the login's board rows ACTIVE, under updateStatus's
			// licensed-board rule for non-technicians. Logins in any other state are left
			// unchanged.
			Criteria criteria = new Criteria(Column.getColumn(ADSM_WF_TECHNICIANS, "STATUS"), "FORCEDOUT", 0);
			criteria = criteria.and(new Criteria(Column.getColumn(ADSM_WF_TECHNICIANS, "LOGIN_ID"), loginId, 0));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_WF_TECHNICIANS, "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_WF_TECHNICIANS, "STATUS"));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Row row = dataObject.getRow(ADSM_WF_TECHNICIANS);
			if (row != null) {
				String status = (String) row.get("STATUS");
				if (status.equalsIgnoreCase("FORCEDOUT")) {
					row.set("STATUS", "ACTIVE");
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
					updateStatus(loginId, "DISABLED", new ArrayList<>());
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static JSONArray getDomainsAndHDTSelectList(ArrayList<String> delegatedDomainList, AdventNetResourceBundle rb) {
		JSONArray jsonArray = new JSONArray();
		// The first group holds a single option whose label is an untranslated key; the second
		// lists each delegated domain, unselected.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("label","");
		jsonObject.put("value","");
		JSONObject optionList = new JSONObject();
		optionList.put("label","admp.deleg.hdt_deleg.cre_hdt.text_help_desk_technicians");
		optionList.put("value","Help Desk Technicians");
		jsonObject.put("optionList",new JSONArray().put(optionList));
		jsonArray.put(jsonObject);
		jsonObject = new JSONObject();
		jsonObject.put("label",rb.getString("admp.auto.common.text.domains"));
		jsonObject.put("value","Domains"); 
		JSONArray options = new JSONArray();
		for (String domain : delegatedDomainList) {
			optionList = new JSONObject();
			optionList.put("label", domain);
			optionList.put("Value", domain);
			optionList.put("isSelected", false);
			options.put(optionList);
		}
		jsonObject.put("optionList",options);
		jsonArray.put(jsonObject);
		return jsonArray;
	}
	public static JSONArray getHDTFilterList(AdventNetResourceBundle rb) throws Exception {
		JSONArray filterList = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("label",rb.getString("admp.auto.common.text.all"));
		json.put("value","");
		filterList.put(json);
		json = new JSONObject();
		json.put("label",rb.getString("admp.popup.common.tabname_technicians"));
		json.put("value","Technicians");
		filterList.put(json);

		Hashtable<Long,String> hdTGroups = ADMPGroupDelegationUtil.getGroupIDvsObjectGuid();
		// The HDT groups option appears only when at least one delegated group exists.
		if(hdTGroups.size() > 0){
			json = new JSONObject();
			json.put("label",rb.getString("admp.popup.common.filter_name_hdt_groups"));
			json.put("value","HDTGroups");
			filterList.put(json);
		}
		return filterList;
	}

	public static void checkLicenseAndRemoveRestrictedBoardIds(JSONArray boardIds, boolean isLogin,AdventNetResourceBundle rb) throws Exception {
		int index;
		boolean isWFReqAdded;
		boolean isWFReviewerAdded;
		// The requester flag counts both the requester and self-requester boards.
		isWFReqAdded = boardIds.toList().contains(REQUESTER_BOARD_ID) || boardIds.toList().contains(SELF_REQUESTER_BOARD_ID);
		isWFReviewerAdded = boardIds.toList().contains(REVIEWER_BOARD_ID);
		// In login mode, a failed requester license check is tolerated when the reviewer board is
		// also requested, and vice versa: the failing board is removed from the caller's boardIds
		// and its flag cleared. Outside login mode, or without the other board, the license
		// exception is rethrown.
		for (index = 0; index < boardIds.length(); index++) {
			Long boardId = boardIds.getLong(index);
			if (boardId.equals(REQUESTER_BOARD_ID)) {
				try {
					RequesterHandler.checkLicenseRestriction(rb);
				}
				catch (Exception e) {
					if(!isWFReviewerAdded || !isLogin){
						throw e;
					}else{
						boardIds.remove(index);
						isWFReqAdded = false;
						e.printStackTrace();
						LOGGER.info("LICENSE LIMIT REACHED FOR REQUESTERS");
					}
				}
			}
			else if(boardId.equals(REVIEWER_BOARD_ID)) {
				try{
					checkLicenseRestriction(rb);
				}catch(Exception e){
					if(!isWFReqAdded || !isLogin){
						throw e;
					}else{
						boardIds.remove(index);
						isWFReviewerAdded = false;
						e.printStackTrace();
						LOGGER.info("LICENSE LIMIT REACHED FOR REVIEWERS");
					}
				}
			}
		}
		// A login left with neither board fails with a LoginException. Example: boardIds [1,2] in
		// login mode with the reviewer limit reached: board 2 is removed, the requester board
		// remains, and no exception is thrown.
		if(isLogin && !isWFReqAdded && !isWFReviewerAdded){
			throw new LoginException(rb.getString("admp.login.status_msq_not_helpdesk_technician"));
		}
	}

	public static void checkLicenseRestriction(AdventNetResourceBundle rb) throws Exception {
		// A missing NumberOfReviewers property counts as '0'.
		String noOfUsers = (LicenseMgr.getInstance().getLicenseProperty("Workflow", "NumberOfReviewers"));
		if (noOfUsers == null){
			noOfUsers = "0";
		}
		// The free edition always fails, '0' asks for an additional pack, and 'unlimited' in any
		// case passes. A number fails once the reviewer count reaches it: limit 5 with 5 reviewers
		// throws the trial or purchase message formatted with 5, while 4 reviewers pass. Any other
		// text makes parseInt throw NumberFormatException.
		if (LicenseMgr.getInstance().isFreeEdition()) {
			throw new LocalizedLoginException(rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.free_version_reviewers_limitation_message"), "00001152");
		}
		else if (noOfUsers.equals("0")) {
			throw new LocalizedLoginException(rb.getString("admp.deleg.hdt_deleg.cre_reviewer.statmsg.purchase_additional_tech_pack"), "00001144");
		}
		else if (!noOfUsers.equalsIgnoreCase("unlimited")) {
			Integer licenseCount = Integer.parseInt(noOfUsers);
			Integer usersCount = HelpdeskUtil.getADMPReviewersCount();
			if (usersCount >= licenseCount) {
				if (licenseCount == 0) {
					throw new LocalizedLoginException(rb.getString("admp.deleg.hdt_deleg.cre_reviewer.statmsg.purchase_additional_tech_pack"), "00001144");
				}
				else if (LicenseMgr.getInstance().isTrailEdition()) {
					throw new LocalizedLoginException(MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_wft_reviewer.statmsg.evaluate_product_message"), licenseCount), "00001145");
				}
				else {
					throw new LocalizedLoginException(MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_reviewer.statmsg.purchase_additional_req_contact_sales"), licenseCount), "00001146");
				}
			}
		}
	}

	/**
	 * Updates member list for delegated group asynchronously.
	 */
	public void updateAllMembersOfDelegatedGroup(Long policyId, AdventNetResourceBundle rb ,Boolean isNewGroup) {
		try {
			// Hands Action to the shared pool and returns at once. A rejected task, when the pool
			// and queue are full, is caught and printed, so that update does not run.
			Action action = new Action(policyId,rb,isNewGroup);
			typ.execute(action);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Task that updates the group based workflow technicians for the members of a policy.
	 */
	protected class Action extends Thread
	{
		/**
		 * Policy or group id; run treats -2 and -3 as selectors for the two alternative member
		 * queries.
		 */
		Long groupID;
		AdventNetResourceBundle rb;
		boolean isNewGroup;
		public Action(Long groupID,AdventNetResourceBundle rb, Boolean isNewGroup)
		{
			this.rb = rb;
			this.groupID = groupID;
			this.isNewGroup = isNewGroup;
			// The name is set on this Thread object; when the pool executes it, run executes on a
			// pool worker thread.
			super.setName("WFUserHandlerActionThread");
		}
		public List<Long> getMembersForUsers(){
			List<Long> loginIds = new ArrayList<>();
			try {
				// Technicians whose login domain is one of the enabled self-requester domain flat
				// names.
				List<String> domainFlatNameList = SelfRequesterUtil.getEnabledDomainFlatNameList();
				SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin")); 
				query.addJoin(new Join("AaaLogin", ADSM_WF_TECHNICIANS, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
				query.setCriteria(new Criteria((Column.getColumn("AaaLogin", "DOMAINNAME")), domainFlatNameList.toArray(), 8));
				query.addSelectColumn(Column.getColumn(ADSM_WF_TECHNICIANS, "LOGIN_ID"));
				Iterator<?> it = CommonUtil.getPersistence().get(query).getRows(ADSM_WF_TECHNICIANS);
				while (it.hasNext()) {
					loginIds.add((Long)((Row)it.next()).get("LOGIN_ID"));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return loginIds;
		}
		public List<Long> getMembersForManagers(){
			try {
				List<Long> loginIds = new ArrayList<>();
				SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
				query.addJoin(new Join("AaaLogin", ADSM_WF_TECHNICIANS, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
				query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
				query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
				query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				if (!dataObj.isEmpty()) {
					Iterator<?> it = dataObj.getRows("AaaLogin");
					while (it.hasNext()) {
						Row row = (Row) it.next();
						// Each technician's flat domain is mapped to its DNS name. The technician
						// is kept when a user detail row in that domain names them as MANAGER and
						// has IS_DELETED 1, and any exception yields an immutable empty list.
						String domainName = DomainUtil.getDomainDetails((String)row.get("DOMAINNAME")).getProperty("DOMAIN_NAME");
						String name = (String)row.get("NAME");
						if(domainName!=null && name!=null && DBUtil.hasRow(AddUserHandler.USER_DETAILS_TABLE, new Criteria(new Column(AddUserHandler.USER_DETAILS_TABLE, "MANAGER"), name, 0).and(new Column(AddUserHandler.USER_DETAILS_TABLE, "DOMAIN_NAME"), domainName, 0).and(new Column(AddUserHandler.USER_DETAILS_TABLE, "IS_DELETED"),1, 0))){
							loginIds.add((Long)row.get("LOGIN_ID"));
						}
					}
				}
				return loginIds;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return Collections.emptyList();
		}
		public ArrayList getMembersListForUpdate(Long groupId){
			ArrayList mappedMembersList = new ArrayList();
			try{
				Table baseTable = Table.getTable(WorkflowGroupHandler.POLICY_BASED_WFT);
				Table joinTable = Table.getTable("ADSMDomainConfiguration");
				SelectQuery query = new SelectQueryImpl(baseTable);
				query.addSelectColumn(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT,"DOMAIN_NAME"));
				query.addSelectColumn(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT,"POLICY_ID"));
				query.addSelectColumn(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT,"OBJECT_GUID"));
				query.addSelectColumn(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT,"OBJECT_CLASS"));
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration","DOMAIN_FLAT_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration","DOMAIN_NAME"));
				// The policy's DOMAIN_NAME is joined to the domain's DOMAIN_FLAT_NAME, so the
				// policy stores the flat name.
				Join join = new Join(baseTable, joinTable, new String[] {"DOMAIN_NAME"}, new String[] {"DOMAIN_FLAT_NAME"}, 2);
				query.addJoin(join);
				Criteria crit = new Criteria(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT,"POLICY_ID"), groupId, 0);
				query.setCriteria(crit);

				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if(dataObject.isEmpty()){
					return mappedMembersList;
				}
				// Only the first policy row supplies the object GUID and class.
				String objectGuid = (String)dataObject.getRow(WorkflowGroupHandler.POLICY_BASED_WFT).get("OBJECT_GUID");
				String classType = (String)dataObject.getRow(WorkflowGroupHandler.POLICY_BASED_WFT).get("OBJECT_CLASS");
				Hashtable<String,ArrayList> membersMap = new Hashtable<>();
				membersMap.put("hdtList",new ArrayList());
				membersMap.put("membersList",new ArrayList());
				// Groups are expanded through nested member links using a GUID-to-login map; any
				// other class is treated as an OU and matched by DN suffix.
				if(classType.equalsIgnoreCase("Group")){
					Hashtable technicianMap = TechnicianGroupHandler.getGuidOrDNVsLoginIdMapping(true,false);
					Long grpUniqueId = ObjectUVHCache.getUniqueId("ADSMGroupGeneralDetails", objectGuid);
					getGroupbasedMemberList(grpUniqueId,technicianMap,membersMap);
				}else{
					Hashtable technicianMap = TechnicianGroupHandler.getGuidOrDNVsLoginIdMapping(true,true);
					getOUBasedMemberList(objectGuid,technicianMap,membersMap);
				}
				// For groups, technicians are returned only when the walk recorded at least one
				// non-technician member; for OUs they are always returned. Repeats are dropped.
				if(membersMap.get("membersList").size() > 0 || classType.equalsIgnoreCase("OU") ){
					ArrayList<Long> hdtList = membersMap.get("hdtList");
					for(Long loginID : hdtList){
						if(!mappedMembersList.contains(loginID)){
							mappedMembersList.add(loginID);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return mappedMembersList;
		}
		public void getGroupbasedMemberList(Long uniqueId,Hashtable technicianMap,Hashtable membersMap){
			ArrayList hdtList = (ArrayList)membersMap.get("hdtList");
			ArrayList membersList = (ArrayList)membersMap.get("membersList");
			try{
				if(uniqueId != null){
					SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMLinkedAttrMemberDetails"));
					query.addSelectColumn(Column.getColumn(null, "*"));
					Criteria criteria = new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"), uniqueId, 0);
					query.setCriteria(criteria);
					DataObject dataObject = CommonUtil.getPersistence().get(query);
					Iterator it = dataObject.getRows("ADSMLinkedAttrMemberDetails");
					while (it.hasNext()) {
						Row row = (Row) it.next();
						Long backlinkObjectId = (Long) row.get("BACKLINK_OBJECT_ID");
						// A member that maps to a technician is recorded in hdtList; any other
						// member is recorded in membersList and expanded recursively. membersList
						// doubles as a visited set, so a cyclic nesting is entered only once.
						if(backlinkObjectId!=null && technicianMap.get(backlinkObjectId.toString()) != null && !hdtList.contains((Long)technicianMap.get(backlinkObjectId.toString()))){
							hdtList.add((Long)technicianMap.get(backlinkObjectId.toString()));
						}else if(backlinkObjectId!=null && !membersList.contains(backlinkObjectId) ){
							membersList.add(backlinkObjectId);
							getGroupbasedMemberList(backlinkObjectId,technicianMap,membersMap);
						}
						// Stops scanning this level once hdtList is as large as the technician
						// map; with a map of 3 entries the scan ends after the third technician is
						// found. Each enclosing level checks this again on its next row.
						if( technicianMap.size() <= hdtList.size() ){
							break;
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		public void getOUBasedMemberList(String objectGuid,Hashtable technicianMap,Hashtable membersMap){
			try{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), objectGuid, 0));
				selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if(dataObject.isEmpty()){
					return;
				}
				Row row = dataObject.getRow("ADSMOUDetails");
				String ouDN = row.get("DISTINGUISHED_NAME").toString();
				ArrayList<Long> hdtList = (ArrayList<Long>)membersMap.get("hdtList");
				Iterator itr = technicianMap.keySet().iterator();
				while(itr.hasNext()){
					String distinguishedName = itr.next().toString();
					Long logind = (Long)technicianMap.get(distinguishedName);
					// A technician belongs to the OU when their DN ends with the OU's DN, ignoring
					// case, which also covers nested OUs: 'cn=a,ou=b,ou=c,dc=d' is inside
					// 'ou=c,dc=d'.
					if(distinguishedName.toLowerCase().endsWith(ouDN.toLowerCase()) && !hdtList.contains(logind)){
						hdtList.add(logind);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			try {
				List<Long> loginIdList;
				// Each resolved login is re-evaluated by updateGroupBasedWFT one at a time. An
				// exception ends the loop, and the remaining logins are skipped.
				if(groupID.equals(-2L)){
					loginIdList = getMembersForUsers();
				} else if(groupID.equals(-3L)){
					loginIdList = getMembersForManagers();
				}else{
					loginIdList = getMembersListForUpdate(groupID);
				}
				for (Long loginID : loginIdList) {
					WorkflowGroupHandler.getHandler().updateGroupBasedWFT(loginID,rb);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


}
