/*
 * Lists and restores deleted Active Directory users, contacts and groups, and the inherited
 * reportId picks which of the three kinds applies. search records a report generation and syncs
 * the attribute list. It then builds an LDAP filter and starts an Action thread that streams the
 * deleted objects back through this listener. modifyUser restores one chosen row: it reads the
 * deleted DN, the last parent and the name, and checks the license, group type and delegated
 * rights. It then rebuilds the target DN, calls the restore, refreshes the cached domain data and
 * writes an audit entry. The report-kind branches repeat across methods, so a new kind needs a
 * branch in each one.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RecycleBinListener extends ModifyUserListener {

	public RecycleBinListener() 
	{
		reportId = 0 ;
	}

	/**
	 * Decides whether the caller may see the deleted object named by a braced GUID. It starts from
	 * the OUs authorized for the domain, or from the keys of ouAndExcludeMap when that map is set.
	 * It returns true when no deleted object matches the GUID, or when the object's last parent
	 * contains "\0A". Otherwise the result is the OU check on that parent.
	 */
	@Override
	public boolean checkAuthorization(String domainName, Long loginId, String guid)
	{
		boolean ret = true;
		ArrayList ouList = (ArrayList) authorizedDomainOUHash.get(domainName);
		if(ouAndExcludeMap != null){
			ouList = new ArrayList(ouAndExcludeMap.keySet());
		}
		try{
			ArrayList attribList = new ArrayList();
			attribList.add("lastKnownParent");
			// Strips the braces, so "{1a2b}" becomes "1a2b". Without a closing brace the substring
			// call throws, and the catch below handles it.
			guid = guid.substring(guid.indexOf("{")+1,guid.lastIndexOf("}"));
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			// The filter "name=*<guid>" matches deleted objects whose name ends with the GUID, and
			// only the first match is used below.
			ArrayList objList = ADHandler.getDeletedObjectsWithOutListener(domainDetails,
					attribList,"name=*"+guid);
			if(objList.isEmpty()) {
				return ret;
			}
			Properties prop = (Properties)objList.get(0);
			// lastKnownParent comes back as a list of values, and only the first one is checked.
			String dn = (String)(((ArrayList)prop.get("lastKnownParent")).get(0));
			int ind = dn.indexOf("\\0A");
			if(ind == -1) {
				ret = ClientAuthorizationUtil.isAuthorizedObject(dn,ouList);
				return ret;
			}
			else{
				dn = "CN=Users,"+domainDetails.get("DEFAULT_NAMING_CONTEXT");
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Names the result-table column and attribute id that hold the manager or owner DN for the
	 * current report. Users and contacts use MANAGER_DN and groups use MANAGED_BY_DN. Any other
	 * reportId gets only TABLE_NAME and RELATIONAL_TYPE.
	 */
	@Override
	public Properties getManagerDnProps()
	{
		Properties managerDnProps = new Properties();
		managerDnProps.put("TABLE_NAME",baseTableName);
		managerDnProps.put("RELATIONAL_TYPE",new Integer(0));
		if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS)) {
			managerDnProps.put("ATTRIB_COLUMN_NAME","MANAGER_DN");
			managerDnProps.put("ATTRIB_ID",new Integer(1251));
		}

		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS)){
			managerDnProps.put("ATTRIB_COLUMN_NAME","MANAGER_DN");
			managerDnProps.put("ATTRIB_ID",new Integer(10071));
		}
		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS)){
			managerDnProps.put("ATTRIB_COLUMN_NAME","MANAGED_BY_DN");
			managerDnProps.put("ATTRIB_ID",new Integer(2065));
		}
		return managerDnProps;
	}

	/**
	 * Restores one recycle-bin row and returns a localized status text rather than throwing.
	 * Failures in the restore become the "unable to restore" text plus the exception message. A
	 * license error or an access denial returns early, with no restore and no audit entry.
	 */
	@Override
	public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName,
			Long loginId, Hashtable audit_info, DataObject auditDataObj)
	{
		StringBuffer message = new StringBuffer();
		String deletedDN="", parentDN="", objectName = "";
		JSONObject auditDetails = new JSONObject();
		try
		{
			logger.log(Level.INFO,"Calling Modify User in the RecycleBinListener");

			String restoreSuccessMsg = "admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_user";
			String restorefailedMsg = "admp.mgmt.user_mgmt.recycle_bin.statmsg.unable_restore_user";
			String restoreTypeMsg = "admp.mgmt.user_mgmt.recylce_bin.heading.restore_recycle_bin_users";
			try{
				// The default action id covers users, and contacts and groups override it. The
				// same id drives the delegated-OU lookup and the domain action check below, so the
				// two always agree.
				Long actionId = 1068L;
				if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS))
				{
					deletedDN = getValue(result, 1004);
					parentDN  = getValue(result, 1149);
					objectName = getValue(result, 1006);
				}
				else if(reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS))
				{
					deletedDN = getValue(result, 1004);
					parentDN  = getValue(result, 10051);
					objectName = getValue(result, 10008);
					actionId = 1082L;
					restoreSuccessMsg = "admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_contact";
					restorefailedMsg = "admp.mgmt.user_mgmt.recycle_bin.statmsg.unable_restore_contact";
					restoreTypeMsg = "admp.mgmt.user_mgmt.recylce_bin.heading.restore_recycle_bin_contacts";
					if(!LicenseMgr.getInstance().isModuleLicensed("Contact Management"))
					{
						isLicenseExceeded = true;
					}
				}
				else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS))
				{
					deletedDN = getValue(result, 2003);
					parentDN  = getValue(result, 2050);
					objectName = getValue(result, 2043);
					actionId = 1087L;
					restoreSuccessMsg = "admp.mgmt.group_mgmt.recycle_bin.statmsg.successfully_restored_group";
					restorefailedMsg = "admp.mgmt.group_mgmt.recycle_bin.statmsg.unable_restore_group";
					restoreTypeMsg = "admp.mgmt.group_mgmt.recylce_bin.heading.restore_recycle_bin_groups";
					if(!LicenseMgr.getInstance().isModuleLicensed("Group Management"))
					{
						isLicenseExceeded = true;
					}
				}

				// Stops before any directory change when the shared license flag is set.
				if(isLicenseExceeded)
				{
					return rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error");
				}

				Boolean OUDeleted = false;
				// The first selected domain entry is used as the naming context, so the fallback
				// parent becomes "CN=Users," plus that value.
				String[] domain  = (String[]) bean.get("domains");
				String defaultNamingContext = domain[0];
				// A parent DN holding "\0A" was itself deleted, so restore into the Users container
				int ind = parentDN.indexOf("\\0A");
				// An empty parent also falls back to the Users container, and OUDeleted is what
				// later selects the "restored in Users container" message.
				if(ind != -1 || parentDN.isEmpty())
				{
					OUDeleted = true;
					parentDN = "CN=Users,"+defaultNamingContext;
				}
				// Group restores are limited to the group type delegated to this login. An empty
				// delegated type means no restriction. Type values "2", "4" and "8" count as
				// Distribution, and any other value counts as Security.
				if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS)){

					String delegatedGroupType = HelpdeskUtil.getAuthorizedGroupType(loginId, domainName);
					if(!delegatedGroupType.equals("")) {
						String groupTypeVal = GroupHandler.getGroupType(deletedDN);
						String groupTypeString = "";
						if(!groupTypeVal.equals("4") && !groupTypeVal.equals("2") && !groupTypeVal.equals("8")){
							groupTypeString = "Security";
						}
						else{
							groupTypeString = "Distribution";
						}
						if (!delegatedGroupType.equalsIgnoreCase(groupTypeString)) 
						{
							return rb.getString("admp.mgmt.common.statmsg.group_type_access_denied");
						}
					}
				}
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject );
				// Denies access when the action is not allowed in this domain. It also denies when
				// the parent lies outside the delegated OUs, but that OU check is skipped when the
				// parent was replaced by the Users container.
				if(!ClientUtil.checkAuthorization(domainVsIds, domainName,new long[]{actionId.longValue()}) || !(OUDeleted || HelpdeskUtil.isAuthorizedObject(parentDN,ouAndExcludeMapForAction, true))){
					return rb.getString("admp.mgmt.common.statmsg.access_denied");
				}

				// The part of the deleted DN before "\0A" is the object's own RDN. For example,
				// "CN=Ann\0A...,CN=Deleted Objects,..." with parent "OU=Sales,DC=x" gives the
				// restore DN "CN=Ann,OU=Sales,DC=x".
				int index = deletedDN.indexOf("\\0A");
				if(index == -1){
					logger.log(Level.INFO,"Invalid Deleted DN");
					throw new Exception(rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.invalid_dn"));
				}
				String restoreDN = (deletedDN.substring(0, index))+","+parentDN;
				logger.log(Level.INFO,"Restoring the Object, deletedDN: "+deletedDN +" to the destination: "+parentDN);
				// Filled before the restore call so that the audit written after the catch blocks
				// still carries the target DN when the restore throws.
				auditDetails.putOpt("auditInfo", audit_info);
				auditDetails.put("objectDN", restoreDN);
				auditDetails.put("auditDataObject", auditDataObj);
				ADHandlerForMgmt.restoreDeletedObject(domainName, loginId, deletedDN, restoreDN, parentDN);


				// Refreshes the cached objects of the restored kind, and the final else covers
				// contacts and any other reportId.
				if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS)){
					DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"User"},false);
				}
				else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS))
				{
					DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"Group"},false);					
				}
				else
				{
					DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"CONTACT"},false);					
				}
				if(OUDeleted){
					message.append(rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_in_users_container"));
				}
				else{
					message.append(rb.getString(restoreSuccessMsg));
				}
			}
			catch(LocalizedException le)
			{
				le.printStackTrace();
				message = new StringBuffer(rb.getString(restorefailedMsg)+le.getMessage(rb));
			}
			catch(Exception e)
			{
				message = new StringBuffer(rb.getString(restorefailedMsg)+e.getMessage());
			}

			// The audit uses the message built above, so it records both successful and failed
			// restores that got past the checks.
			if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS)){
				TechAuditAPI.getInstance().auditDeleteUser(loginId,rb.getString(restoreTypeMsg), objectName, domainName, message.toString(), rb, auditDetails);
			}
			else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS)){
				TechAuditAPI.getInstance().auditDeleteGroup(loginId,rb.getString(restoreTypeMsg), objectName, domainName, message.toString(), rb, auditDetails);
			}
			else{
				TechAuditAPI.getInstance().auditDeleteContact(loginId,rb.getString(restoreTypeMsg), objectName, domainName, message.toString(), rb, auditDetails);
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Returned Message is "+message.toString());
		return message.toString();
	}

	/**
	 * Starts an asynchronous deleted-object search. It returns at once when isCompleted is false,
	 * which means a previous run is still going. The catch sets the flag back to true when setup
	 * fails before the thread starts.
	 */
	@Override
	public void search(HttpServletRequest request, ReportBean bean) 
	{

		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		// Kept on the instance because modifyUser and isOUAuthorised read authObject, loginId and
		// domainName from these fields rather than from the session.
		this.authObject = authObject;
		this.loginId =  loginId;
		try	
		{
			if(!isCompleted)
			{
				return;
			}
			isCompleted = false;
			continueAction = true;
			generationId = ReportHandler.addReportGenerationDetails(reportId
					, desc
					, loginId);
			logger.log(Level.INFO,"Generation ID : "+generationId);

			ArrayList attributeList = getReportAttributeList();

			String searchString = request.getParameter("searchString");
			String[] domains = (String[]) bean.get("domains");
			// Only the first selected domain is searched.
			domainName =  DomainUtil.getDomainNamefromDN(domains[0]);
			ArrayList domainList = new ArrayList();
			domainList.add(domainName);
			ArrayList containerList = getContainerList(request, bean);

			logger.log(Level.INFO,"The container list is : "+containerList);
			useTempTable = ReportHandler.useTableName(resultTableName);

			isBulkModification = Boolean.TRUE;

			// initiateSync may return a changed attribute list, and the thread searches with that
			// returned list.
			attributeList = initiateSync( domainList, attributeList, Boolean.FALSE );		


			logger.log(Level.INFO,"Form to Action : ");

			// Passing this as the listener makes the search results flow back into this instance's
			// result table.
			RecycleBinListener.Action action = new RecycleBinListener.Action(loginId, domainName
					, attributeList
					, getSearchQuery(CommonUtil.escapeSpecialCharacters(searchString),bean), this);
			action.start();
		}
		catch(Exception e)
		{
			isCompleted = true;
			e.printStackTrace();
		}

	}

	/**
	 * Builds the filter that locates one deleted object from a CSV key. Users match the value
	 * exactly, while contacts and groups match it anywhere in the attribute. For example, a group
	 * with key "name" and value "Ann" gives "(&(isDeleted=TRUE)(objectClass=group)(name=*Ann*))".
	 * An unmatched reportId yields "".
	 */
	@Override
	public String getCSVQuery(String keyLdapName, String keyLdapValue)
	{
		String csvQuery = "";
		keyLdapValue = CommonUtil.escapeSpecialCharacters(keyLdapValue);
		if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS)){
			csvQuery = "(&(isDeleted=TRUE)(objectClass=user)(!(objectClass=computer))("+keyLdapName+"="+keyLdapValue+"))";
		}
		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS)){
			csvQuery = "(&(isDeleted=TRUE)(objectClass=contact)(!(objectClass=computer))("+keyLdapName+"=*"+keyLdapValue+"*))";
		}
		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS)){
			csvQuery = "(&(isDeleted=TRUE)(objectClass=group)("+keyLdapName+"=*"+keyLdapValue+"*))";
		}

		return csvQuery;	

	}

	/**
	 * Each comma-separated term becomes a wildcard OR clause. For example, the users report with
	 * the search "ann,bob" gives
	 * "(&(isDeleted=TRUE)(objectClass=user)(!(objectClass=computer))(|(samAccountName=*ann*)(name=*ann*)(samAccountName=*bob*)(name=*bob*)))".
	 * Contacts match on name only, and a null or empty search leaves just the base filter.
	 */
	@Override
	public String getSearchQuery(String searchString,ReportBean bean)
	{
		StringBuffer query = new StringBuffer();
		if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS)){
			query.append("(&(isDeleted=TRUE)(objectClass=user)(!(objectClass=computer))");
		}
		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS)){
			query.append("(&(isDeleted=TRUE)(objectClass=contact)(!(objectClass=computer))");
		}
		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS))
		{
			query.append("(&(isDeleted=TRUE)(objectClass=group)");
		}
		if( searchString!= null && !searchString.equals(""))
		{
			StringTokenizer token = new StringTokenizer(searchString, ",");
			query.append("(|");
			while(token.hasMoreTokens())
			{
				String searchToken = (String) token.nextElement();
				if(!reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS)){
					query.append("(samAccountName=*"+ searchToken+"*)" );
				}
				query.append("(name=*"+ searchToken+"*)");
			}
			query.append(")");
		}
		query.append(")");
		return query.toString();
	}

	/**
	 * Requires exactly one deleted object to match. No match throws the "not exist or access
	 * denied" text, and several matches throw the "duplicate" text.
	 */
	@Override
	protected Properties getAttributeValues(String domainName, String defaultNamingContext,
			Long loginId, ArrayList attributeList, String searchString)
	throws Exception
	{
		ArrayList values = null;
		values = ADHandler.getDeletedObjectsWithOutListener(HDTDomainHandler.getConfiguredValues(domainName, loginId),
				attributeList,  searchString);

		logger.log(Level.FINE, " Object Values : "+values+" for the search : "+searchString );

		if(values == null || values.size() == 0)
			throw new Exception(rb.getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));
		else if(values.size()>1)
			throw new Exception(rb.getString("admp.mgmt.common.statmsg.duplicate_object_exists"));
		else
			return (Properties) values.get(0);
	}


	/**
	 * Background search thread that runs a search on the outer listener's shared state.
	 */
	protected class Action extends Thread
	{
		private String domainName = null;
		private NativeListener listener = null;
		private String searchString = null;
		private ArrayList attributeList = null;
		private Long loginId = null;

		public Action(Long loginId, String domainName, ArrayList attributes, String search, NativeListener nativeListener)
		{
			this.loginId = loginId;
			this.domainName = domainName;
			listener = nativeListener;
			searchString = search;
			attributeList = attributes;
			super.setName("RecycleBinActionThread");
		}

		@Override
		public void run()
		{
			// Clears the previous error and GUID list before the search. The counters reset and
			// completedAction runs even when the search throws, and the MESSAGE entry is dropped
			// from addlResultIps at the end.
			errorMessage = null;
			guidList = new ArrayList();
			registerQueue();
			try
			{
				setTableProps(domainName);
				QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
				// Every result row gets a database null MESSAGE for the duration of this search.
				addlResultIps.put("MESSAGE", queryGen.getDBNullValue());
				logger.log(Level.INFO,"Searching the SIDs for the String "+searchString+" from the domain "+domainName );
				ADHandler.getDeletedObjects(domainName, loginId, attributeList,  searchString, listener);							
				updateQueue();
			}
			catch(Exception e)
			{
				errorMessage = e.getMessage();
				e.printStackTrace();
			}
			updatedCount = 0;
			totalCount = 0;
			completedAction();
			addlResultIps.clear();
		}
	}

	@Override
	protected boolean isSyncSupportedReport(){
		return Boolean.FALSE;
	}

	/**
	 * Checks the row's first last-known parent against the action mapped from the report id. It
	 * uses the domainName, loginId and authObject fields that search set.
	 */
	@Override
	protected boolean isOUAuthorised(Properties prop,Integer reportId)
	{
		ArrayList parentDNList = (ArrayList)prop.get("lastKnownParent");
		String parentDN = (String) parentDNList.get(0);
		Long actionId = ReportsUtil.getActionId(reportId);
		return HelpdeskUtil.isAuthorizedOU(domainName,loginId,parentDN,actionId,authObject);
	}

}
