/*
 * Works out the set of email addresses to notify for one workflow board (stage) of a request and
 * adds them to a set the caller passes in. getAssignedMembers reads the request's assigning rule
 * and gathers addresses from three sources for the board: direct technician assignees, an assignee
 * macro that resolves to managers, and the requester-manager macro. When none of these applies and
 * the request was not auto-executed, it falls back to getBoardMembers. That method resolves every
 * board member to addresses: the built-in admin account, local accounts through their stored email
 * column, and directory users through mail attributes looked up by object GUID per domain. Both
 * methods only add to the given HashSet, so duplicate addresses from different sources collapse
 * into one entry.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacro;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class WFNotifyTrigger extends Thread
{

    /**
     * <p> This methods helps to get the to address of the board member.</p>
     * @param requestId <code>Long</code> id of the request.
     * @param nextWorkFlow <code>Long</code> id of the board.
     * @param hashset will receive the mail addresses found.
     * @param managerMacroProps will receive the manager macro mail details.
     * @param isAutoExecutedRequest if true, board members are not added.
     */
    public static void getAssignedMembers(Long requestId,Long nextWorkFlow, HashSet hashset, Properties managerMacroProps, boolean isAutoExecutedRequest)
	{
		// Every exception below is caught and only printed, so a failure part-way leaves the set
		// holding whatever addresses were added before it.
		try {
		    // Set to true by any rule-based source that applies to the board; it is what later
		    // decides whether the plain board-member list is used instead.
		    Boolean isAssigned = false;
		    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
			Long ruleId = (Long)requestDetails.get("ruleId");
			Long requesterId = (Long)requestDetails.get("requester");
			WFAssignToRule ruledetails = new WFAssignToRule(ruleId, rb);
			ruledetails.initRuleResultData(0l, true, false);
			// A board id of 0 skips all rule lookups, so isAssigned stays false and, unless the
			// request was auto-executed, getBoardMembers runs with board id 0.
			if(!nextWorkFlow.equals(0L)) {
		
				ArrayList<Properties> assignToList = ruledetails.getAssignToList(nextWorkFlow);
				boolean isExcludeRequester = ruledetails.isExcludeRequester(nextWorkFlow);
		
				if(assignToList != null && assignToList.size() > 0) {
	   				isAssigned = true;
					ArrayList<Long> loginIdList = new ArrayList<Long>();
					for(int i=0;i<assignToList.size();i++) {
						Properties props = assignToList.get(i);
						// Entries of class type GROUP are skipped; only individual logins are
						// resolved to addresses here.
						if(!"GROUP".equalsIgnoreCase(props.getProperty("CLASSTYPE"))) {
							Long loginId = Long.parseLong((String)props.get("LOGIN_ID"));
							// When the rule excludes the requester for this board, the requester's
							// own login is dropped even if it is listed as an assignee.
							if(!(isExcludeRequester && loginId.equals(requesterId))) {
								loginIdList.add(loginId);
							}
						}
					}
		
					Hashtable<Long,String> loginIdvsEmailList = HelpdeskUtil.getEmailIdsOfTechnicians(loginIdList);
	
					Set<Long> keys = loginIdvsEmailList.keySet();
					Iterator<Long> itr = keys.iterator();
					while (itr.hasNext()){
						Long key = itr.next();
						String[] id =  loginIdvsEmailList.get(key).split(",");
						for(String mailid:id)
					 	{
							hashset.add(mailid);
					 	}
					}
				}
		
				String macro = ruledetails.getAssignedToMacro(nextWorkFlow);
				if(macro != null) {
	   				isAssigned = true;
					WFAssigneeMacro wfAssigneeMacro  = WFAssigneeMacroHandler.getWFAssigneeMacro(macro, requestId);
					// A macro that cannot be resolved for this request ends the whole method, so
					// the requester-manager macro and the board-member fallback are not reached
					// either.
					if(wfAssigneeMacro == null) {
						return;
					}
					// Keys are manager DNs; the values are kept whole and passed back to the
					// caller in managerMacroProps.
					Hashtable<String,ArrayList<String>> managerDnVsGuid = wfAssigneeMacro.getManagerVsGuid();
					Set keys1 = managerDnVsGuid.keySet();
					ArrayList<String> managerDNList = new ArrayList<String>();
					managerDNList.addAll(keys1);
					// Maps each manager DN to a detail table whose LOGIN_ID is null when the
					// manager has no login; such managers are left out of loginIdList.
					Hashtable managerDetailsHash = WFAssigneeMacroUtil.getManagerDetails(managerDNList);
			
					if(managerDNList != null) {
						if(managerDNList.size() > 0) {
							ArrayList<Long> loginIdList = new ArrayList<Long>();
							Hashtable managerDnVsLoginId = new Hashtable();
							for(int i=0;i<managerDNList.size();i++) {
								String managerDN = managerDNList.get(i);
								Hashtable managerDetail = (Hashtable)managerDetailsHash.get(managerDN);
								Long loginId = (Long)managerDetail.get("LOGIN_ID");
								if(loginId != null) {
					   				managerDnVsLoginId.put(managerDN,loginId);
					   				loginIdList.add(loginId);
								}
							} 
				 
							// Keeps only those managers who are also members of this board, by
							// matching BOARD_ID and the collected login ids in the board-member
							// table.
							Criteria criteria = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"BOARD_ID"),nextWorkFlow,QueryConstants.EQUAL);
							criteria = criteria.and(new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"LOGIN_ID"),loginIdList.toArray(),QueryConstants.IN));
							DataObject dataObject = CommonUtil.getPersistence().get(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,criteria);
							Iterator iterator = dataObject.getRows(WorkFlowUserHandler.ADSM_BOARD_MEMBERS);
							// loginIdList is rebuilt from the matching board rows, so email lookup
							// is limited to managers who are board members.
							loginIdList = new ArrayList<Long>();
							while(iterator.hasNext()) {
								Row row = (Row) iterator.next();
								Long loginId = (Long)row.get("LOGIN_ID");
								loginIdList.add(loginId);
							}
				 
							Hashtable managerVsMailIds = new Hashtable();
							if(loginIdList.size()>0){
			
								Hashtable<Long,String> loginIdvsEmailList = HelpdeskUtil.getEmailIdsOfTechnicians(loginIdList);
		
								Iterator itr = keys1.iterator();
								while (itr.hasNext()){
									String key = (String)itr.next();
									// A manager DN is skipped when it had no login id, or when its
									// login id got no email entry because it is not on the board
									// or has no address.
									if(managerDnVsLoginId.get(key)!= null) {
										Long loginId=(Long)managerDnVsLoginId.get(key);
										if(!loginIdvsEmailList.containsKey(loginId)) {
											continue;
										}
										String[] id =  loginIdvsEmailList.get(loginId).split(",");
										HashSet managerMailIds = new HashSet();
										for(String mailid:id) {
											managerMailIds.add(mailid);
											hashset.add(mailid);
										}
										// Records which addresses came from which manager DN so
										// the caller can tell managers' mails apart from the
										// merged set.
										managerVsMailIds.put(key,managerMailIds);
									}
								}
				 
								// Both maps are stored only when at least one manager was found on
								// the board; otherwise managerMacroProps is left untouched.
								managerMacroProps.put("managerVsMailIds", managerVsMailIds);
								managerMacroProps.put("managerDnVsGuid", managerDnVsGuid);
							}
						}
					}
				}
		
				macro = ruledetails.getAssignedToMgrMacro(nextWorkFlow);
				if(macro != null) {
		   	 		// Only the requester-manager macro is handled; any other value here neither
		   	 		// adds addresses nor counts as an assignment.
		   	 		if(macro.equalsIgnoreCase("%requesterManager%")) {
	    				isAssigned = true;
		   				Hashtable requestdetails = WFAssigningRuleUtil.getRequestDetails(requestId);
		   				// Resolves the requester's manager for this board from the request details
		   				// into login entries whose LOGIN_ID is parsed below.
		   				ArrayList<Properties> assignToMacroList = WFAssigneeMacroHandler.populateAssignedToMacros(macro,requestdetails, nextWorkFlow);
		   				ArrayList loginIdList=new ArrayList();
		   				for (Properties properties : assignToMacroList) 
			 			{
							loginIdList.add(Long.parseLong(properties.get("LOGIN_ID").toString()));
			 			}
		   				Hashtable<Long,String> loginIdvsEmailList = HelpdeskUtil.getEmailIdsOfTechnicians(loginIdList);
	
						Set<Long> keys = loginIdvsEmailList.keySet();

						Iterator<Long> itr = keys.iterator();
						while (itr.hasNext()){
			    			Long key = itr.next();
			    			if(!loginIdvsEmailList.containsKey(key)) {
								continue;
			    			}
			    			String[] id =  loginIdvsEmailList.get(key).split(",");
                			
							for(String mailid:id) {
			    				hashset.add(mailid);
	    					}
						}
	      			}
				}
			}
			
			//get board members only if assigned by rule is empty
			if(isAutoExecutedRequest) {
			    return;
			}

			if(!isAssigned) {
			    getBoardMembers(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"BOARD_ID",nextWorkFlow,hashset);
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns nothing; results go into hashset. The member query is built once and run twice:
	 * first to group member user names by domain, then, after GUIDs and mail attribute values are
	 * loaded, to resolve each member row to addresses. The connection and data set variables are
	 * reused by three query blocks, each closing its own in a finally block.
	 */
	public static void getBoardMembers(String tableName, String columnName, Long boardId, HashSet hashset) throws Exception {
		Table baseTable = Table.getTable(tableName);
		Table joinTable = Table.getTable("AaaLogin");
		Table userTable = Table.getTable("AaaUser");

		Connection connection = null;
		DataSet dataSet = null;

           	// rows of tableName whose columnName equals boardId
		Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), boardId, QueryConstants.EQUAL);

		SelectQuery query = new SelectQueryImpl(baseTable);
		Join join;

		// Rows of the requests table point at a login through the REQUESTER column; any other
		// table is joined on LOGIN_ID.
		if (tableName.equals("ADSMRequests")) {
			join = new Join(baseTable, joinTable, new String[] {"REQUESTER"},new String[] {"LOGIN_ID"}, Join.INNER_JOIN);
		} else {
			join = new Join(baseTable, joinTable, new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN);
		}
		Join join1 = new Join(joinTable, userTable, new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN);
		query.addJoin(join);
		query.addJoin(join1);
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
		query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ADDRESS"));
		query.setCriteria(criteria);

		JSONObject domainNameVsUserNames	= new JSONObject();
		JSONObject domainVsAttributeList	= new JSONObject();
		JSONObject objectGuidVsAttributeValues = new JSONObject();

		Properties domainNameList = DomainUtil.getDomainFlatNamevsDomainName();
		try{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

		    	while (dataSet.next()) {
				String domainFlatName = (String)dataSet.getValue("DOMAINNAME");
				// Local-authentication accounts are left out of the domain grouping because the
				// final pass reads their address straight from the user table.
				if(domainFlatName.equalsIgnoreCase("ADManager Plus Authentication")) {
					continue;
				}
				String userName = (String)dataSet.getValue("NAME");
				// Converts the login's domain flat name to the domain name used as the key for the
				// GUID and attribute lookups.
				String domainName = domainNameList.get(domainFlatName).toString();

				ArrayList userNames = new ArrayList();
				// Groups user names per domain, for example two members of one domain end up in a
				// single list of two names under that domain's key.
				if (domainNameVsUserNames.has(domainName)) {
					userNames = (ArrayList)domainNameVsUserNames.get(domainName);
					userNames.add(userName);
					domainNameVsUserNames.putOpt(domainName, userNames);
				} else {
					userNames.add(userName);
					domainNameVsUserNames.putOpt(domainName, userNames);
				}
			}
       	 	} catch (SQLException ex) {
       	     		ex.printStackTrace();
       		} catch (QueryConstructionException e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection) ;
		}

		JSONObject domainNameVsObjectGuids = new JSONObject();
		Properties loginIdVsGuids = new Properties();
		Iterator it = domainNameVsUserNames.keys();
		while (it.hasNext()) {
			String domainName = (String)it.next();
			ArrayList userNames = (ArrayList)domainNameVsUserNames.get(domainName);
			SelectQuery selectQuery	= new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
			Join join2 = new Join("ADSMUserGeneralDetails", "AaaLogin", new String[] {"SAM_ACCOUNT_NAME"}, new String[]{"NAME"}, Join.INNER_JOIN);
			selectQuery.addJoin(join2);

			// Per domain, matches the grouped account names to directory user records in that
			// domain with IS_DELETED equal to 1, giving each login its object GUID.
			Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), userNames.toArray(), QueryConstants.IN)
						.and(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL)
						.and(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, QueryConstants.EQUAL);

			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
			selectQuery.setCriteria(crit);

			ArrayList guids = new ArrayList();
			try {
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet	= relationalAPI.executeQuery(selectQuery, connection);
				while (dataSet.next()) {
					if (dataSet.getValue("OBJECT_GUID") != null && dataSet.getValue("LOGIN_ID") != null) {
						String objGuid = dataSet.getValue("OBJECT_GUID").toString();
						Long loginId = (Long)dataSet.getValue("LOGIN_ID");
						// loginIdVsGuids spans all domains, so the final pass can find a member's
						// GUID by login id alone.
						loginIdVsGuids.put(loginId, objGuid);
						guids.add(objGuid);
					}
				}	
			} catch (SQLException | QueryConstructionException e) {
				e.printStackTrace();
			} finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection) ;
			}
			
			domainNameVsObjectGuids.putOpt(domainName, guids);
			
			// Mail attribute names are fetched only once per domain.
			if (!domainVsAttributeList.has(domainName)) {
				ArrayList attributeList = NotificationTemplateHandler.getMailOrMobileAttributeList(domainName, NotificationConstants.MAIL_TYPE_ID);
				domainVsAttributeList.putOpt(domainName, attributeList);
			}
		}
		
		// A single call fetches the mail attribute values for every collected GUID across all
		// domains, keyed by GUID.
		objectGuidVsAttributeValues = NotificationTemplateHandler.getMailMobileAttributeValuesObj(CommonUtil.ADMIN_LOGIN_ID, domainVsAttributeList,
											domainNameVsObjectGuids, "User", NotificationConstants.MAIL_TYPE_ID); 

		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			// Runs the first member query again so every member row, including local accounts and
			// the admin, is resolved in one pass.
			dataSet	= relationalAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				Long loginId = (Long)dataSet.getValue("LOGIN_ID");
				String domainFlatName = (String)dataSet.getValue("DOMAINNAME");

				// The built-in admin login takes the configured admin address, which may itself
				// list several addresses separated by commas.
				if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
					String adminEmailId = HelpdeskUtil.getAdminEmailAddress();
					if ((adminEmailId != null) && !adminEmailId.isEmpty()){
						String[] id = adminEmailId.split(",");
						for(String mailid:id) {
							hashset.add(mailid);
						}
					}
				} else if (domainFlatName.equals("ADManager Plus Authentication")) {
					String mailId = (String)dataSet.getValue("EMAIL_ADDRESS");
					if ((mailId != null) && !mailId.isEmpty()){
						hashset.add(mailId);
					}
				} else {
					// Directory users get their address from the attribute value found under their
					// GUID; a member without a value there adds nothing.
					String guid = (String)loginIdVsGuids.get(loginId);
					String mailId = "";
					if (objectGuidVsAttributeValues.has(guid)) {
						mailId = objectGuidVsAttributeValues.get(guid).toString();
					}
					
					if (!mailId.isEmpty()) {
						String[] id = mailId.split(",");
						for (String mailid:id) {
							hashset.add (mailid);
						}
					}
				}
			}
		} catch (SQLException | QueryConstructionException e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection) ;
		}
	}

}
