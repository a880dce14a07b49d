/*
 * Supplies Microsoft 365 group membership as an ACC entitlement. It works out which objects belong
 * to chosen groups, after first refreshing the stored group-member report data, and gives the
 * workflow action id for each object type. It also reads the stored O365Groups and
 * O365GroupMembers tables to list group memberships tied to a request monitor task. Both database
 * queries join O365Groups.GROUP_ID to ReqMonitorTaskMultiInput.SERVER_VALUE and then to
 * ReqMonitorTaskInputDetails, so only groups recorded as inputs of the given task appear. The
 * three lookup methods each catch and print their own exceptions and return whatever they built up
 * to that point.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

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
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class M365GroupMembershipEntitlement extends ACCEntitlement
{
	// indexed by object type (1-based)
	static Long[] WF_ACTION_IDS={5035L,5036L};
	
	/**
	 * 
	 * @param accObject
	 * @param admpInput
	 * @return  List<HashMap<String,String>> -- one map per applicant object GUID.
	 */
	@Override
	public ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject accObject,AdmpInput admpInput) 
	{
		ArrayList<HashMap<String, String>> selectedGUIDsList = new ArrayList();
		// This flag decides below whether the group members are added to the selected ids (union)
		// or used to filter them (intersection).
		boolean isAllObjSelected=accObject.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION);
		boolean isUserSelected = ACCConstants.USER_OBJECT.equals(accObject.getObjectType());
		String domainName=accObject.getDomainName();
		Long loginId=accObject.getCreatedBy();
		ArrayList<String> groupIds = new ArrayList();
		// Each multiple-input option value is taken as the id of a group whose members are read.
		for(FcOption fcOption: admpInput.getMultipleInput()) {
			groupIds.add(fcOption.getValue());
		}
		try {
			// The domain maps to its tenant value, and that value to the internal account id that
			// the report refresher needs.
			String waadTenantId=DomainInfoCache.getInstance().getO365Account(domainName);
			Long ompAccId=O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(waadTenantId));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			O365ReportRefreshListener refreshListener=new O365ReportRefreshListener(ompAccId,"GROUP_MEMBERS",rb);
			// Stored group-member data is refreshed before members are read; a non-empty result is
			// used as a resource-bundle key for the error text.
			String message = refreshListener.refreshO365Reports();
			if(message!=null && message.length()>0){
				NativeError errHdlr = new NativeError();
				errHdlr.setErrorList(waadTenantId, "SEVERE", "",rb.getString(message), null);
				ArrayList errorListVsObject=new ArrayList();
				errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
				// This exception is caught by the handler at the end of the method, so the caller
				// gets the list as it stands, which is still empty here.
				throw new LocalizedException(errorListVsObject);
			}
			// Copying into a set collapses duplicate selected ids and lets the union or
			// intersection below run in place.
			Set<String> uniqIdList = new HashSet(accObject.getSelectedObjectIdList());
			Set<String> memberGuids=new HashSet();
			Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName, loginId);
		
			// Without stored configuration for this domain and creator, the error is recorded on
			// accObject and no applicants are returned.
			if(o365ConfigProp==null) {
				accObject.updateErrorMsg(ACCConstants.O365_DOMAIN_DETAILS_EMPTY);
				return new ArrayList();
			}
		
			// The configuration's username property is what the member lookup receives as its
			// tenant argument.
			String o365TenantId=o365ConfigProp.getProperty("username");
			ArrayList<String> membersGuidList = O365Util.getO365GroupMembers(o365TenantId, groupIds, isUserSelected);
			memberGuids.addAll(membersGuidList);
			// Example: selected {a,b}, members {b,c}. All-objects selection gives {a,b,c}; a
			// specific selection gives {b}, because only selected objects that are members stay.
			if(isAllObjSelected) {
				uniqIdList.addAll(memberGuids);
			}
			else {
				uniqIdList.retainAll(memberGuids);
			}
			// HashSet iteration order applies, so the order of the returned maps is not fixed;
			// each map holds a single OBJECT_GUID entry.
			for (String uniqueId : uniqIdList) {
				HashMap<String,String> selectedObjDetails = new HashMap();
				selectedObjDetails.put("OBJECT_GUID",uniqueId);
				selectedGUIDsList.add(selectedObjDetails);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return selectedGUIDsList;
	}
	
	@Override
	public Long getWFActionIdForEntitlement(Integer objectType)
	{
		// objectType 1 gives 5035 and 2 gives 5036; any other value throws
		// ArrayIndexOutOfBoundsException, and null fails on unboxing.
		return WF_ACTION_IDS[objectType-1];
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject getApplicableEntitlement(String detailsTable,ArrayList<String> uniqIds,Long reqMonitorTaskId,ArrayList<String> selectedEntitlementsOnly)//It returns group in which revoked user belongs to. Works for both single & multiple
	{
		JSONObject membershipDetails=new JSONObject();
		DataSet dataSet=null;
	    Connection connection=null;
		String uniqueKey=null;
		// Users are matched on OBJECT_ID; for any other details table (name compared
		// case-insensitively) the member key is GROUP_ID.
		if(detailsTable.equalsIgnoreCase("O365Users"))
		{
			uniqueKey="OBJECT_ID";
		}
		else
		{
			uniqueKey="GROUP_ID";
		}
		try 
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
			selectQuery.addJoin(new Join("O365Groups","O365GroupMembers",new String[]{"GROUP_ID"},new String[]{"GROUP_ID"},2));
			// The details table is aliased CATEGORY_TABLE, so the later select column and criteria
			// work the same whichever table was passed.
			selectQuery.addJoin(new Join(Table.getTable("O365GroupMembers"),Table.getTable(detailsTable,"CATEGORY_TABLE"),new String[]{"OBJECT_ID"},new String[]{uniqueKey},2));
			selectQuery.addJoin(new Join(Table.getTable("O365Groups"),Table.getTable("ReqMonitorTaskMultiInput"),new String[]{"GROUP_ID"},new String[]{"SERVER_VALUE"},2));
			selectQuery.addJoin(new Join(Table.getTable("ReqMonitorTaskMultiInput"),Table.getTable("ReqMonitorTaskInputDetails"),new String[]{"TASK_SINGLE_INPUT_ID"},new String[]{"TASK_SINGLE_INPUT_ID"},2));
			selectQuery.addSelectColumn(Column.getColumn("O365Groups","DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("O365Groups","GROUP_ID"));
			// The member key is returned under the alias MEMBER_UNIQUE_ID, whichever column it
			// came from.
			selectQuery.addSelectColumn(Column.getColumn("CATEGORY_TABLE",uniqueKey,"MEMBER_UNIQUE_ID"));
			// Rows are limited by the membership IS_DELETED flag, the given task id, and the
			// member key matched against uniqIds.
			Criteria criteria=new Criteria(Column.getColumn("O365GroupMembers","IS_DELETED"),false,0);
			criteria=criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails","REQ_MONITOR_TASK_ID"),reqMonitorTaskId,0));
			criteria=criteria.and(new Criteria(Column.getColumn("CATEGORY_TABLE",uniqueKey),uniqIds.toArray(),8));
			// An empty selectedEntitlementsOnly means no filter on group ids, so every task group
			// the member belongs to is returned.
			if(!selectedEntitlementsOnly.isEmpty())
			{
				criteria=criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput","SERVER_VALUE"),selectedEntitlementsOnly.toArray(),8));
			}
			selectQuery.setCriteria(criteria);
			RelationalAPI relationalAPI=RelationalAPI.getInstance();
			connection=relationalAPI.getConnection();
			dataSet=relationalAPI.executeQuery(selectQuery,connection);
			while(dataSet.next())
			{
				String uniqId=dataSet.getAsString("MEMBER_UNIQUE_ID");
				JSONObject jsonObject=membershipDetails.optJSONObject(uniqId);
				if(jsonObject==null)
				{
					jsonObject=new JSONObject();
				}
				// Example: rows (u1,Sales,g1) and (u1,HR,g2) give {"u1":{"Sales":"g1","HR":"g2"}};
				// a second group with the same display name for one member replaces the earlier
				// id.
				jsonObject.put(dataSet.getAsString("DISPLAY_NAME"), dataSet.getAsString("GROUP_ID"));
				membershipDetails.put(uniqId, jsonObject);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and failure, so the data set and connection are closed even when the
			// query throws.
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return membershipDetails;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<Hashtable<String,String>> getRevokeListAvailableForUniqId(String objectUniqId,Long reqMonitorTaskId,Integer objectTypeId,String searchTxt, boolean bulkRevoke, Long loginId)
	{
		ArrayList<Hashtable<String,String>> tableData=new ArrayList();
		try 
		{
			String detailsTable="O365Groups";
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(detailsTable));
	        selectQuery.addSelectColumn(Column.getColumn(detailsTable,"GROUP_ID"));
	        selectQuery.addSelectColumn(Column.getColumn(detailsTable,"DISPLAY_NAME"));
	        selectQuery.addSelectColumn(Column.getColumn(detailsTable,"GROUP_ID"));
	        selectQuery.addSelectColumn(Column.getColumn(detailsTable,"DESCRIPTION"));
	        // This join keeps only groups that were inputs of the request monitor task.
	        selectQuery.addJoin(new Join(Table.getTable(detailsTable),Table.getTable("ReqMonitorTaskMultiInput"),new String[]{"GROUP_ID"},new String[]{"SERVER_VALUE"},2));
	        selectQuery.addJoin(new Join(Table.getTable("ReqMonitorTaskMultiInput"),Table.getTable("ReqMonitorTaskInputDetails"),new String[]{"TASK_SINGLE_INPUT_ID"},new String[]{"TASK_SINGLE_INPUT_ID"},2));
	        selectQuery.addSortColumn(new SortColumn(Column.getColumn(detailsTable,"DISPLAY_NAME"),true));
	        Criteria criteria=new Criteria(Column.getColumn("ReqMonitorTaskInputDetails","REQ_MONITOR_TASK_ID"),reqMonitorTaskId,0);
	        // Outside bulk revoke, the list narrows to groups where objectUniqId is a current
	        // member; bulk revoke lists every task group.
	        if(!bulkRevoke)
	        {
	        	selectQuery.addJoin(new Join(Table.getTable(detailsTable),Table.getTable("O365GroupMembers"),new String[]{"GROUP_ID"},new String[]{"GROUP_ID"},2));
		        criteria=criteria.and(new Criteria(Column.getColumn("O365GroupMembers","OBJECT_ID"),objectUniqId,0));
		    	criteria=criteria.and(new Criteria(Column.getColumn("O365GroupMembers","IS_DELETED"),false,0));
	        }
	        // searchTxt must not be null; an empty string adds no name filter, otherwise the
	        // display name is matched with wildcards on both sides.
	        if(!searchTxt.equals(""))
			{
			    criteria = criteria.and(new Criteria(Column.getColumn(detailsTable,"DISPLAY_NAME"), "*" + searchTxt + "*", 2));
			} 
	        // When the request's technician was assigned by a macro, and that macro has object
	        // status for the request, the macro's criteria further limit which groups can be
	        // revoked.
	        Long requestId=WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(reqMonitorTaskId);
			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
	        Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
	        String macro=null;
	        if(isMacroBasedTechnician)
	        {
	        	macro=(String)macroHash.get("MACRO");
	        }
	        if(macro!=null)
	        {
	        	Boolean isObjectStatusAvailable=WFAssigneeMacroHandler.isObjectStatusAvailable(macro, requestId);
	        	if(isObjectStatusAvailable && isMacroBasedTechnician)
    	        {
    	        	Criteria macroCrit= WFAssigneeMacroHandler.getRevokeObjCriteria(macro, requestId, reqMonitorTaskId, loginId); 
    	        	criteria=criteria.and(macroCrit);
    	        }
	        }
	        selectQuery.setCriteria(criteria);
		    DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
	        Iterator iterator=dataObject.getRows(detailsTable);
	        ArrayList<String> groupIds=new ArrayList();
	        // Only the first row for each GROUP_ID is kept, so a group appears once in the
	        // name-sorted output.
	        while(iterator.hasNext())
	        {
	        	Row row=(Row)iterator.next();
	        	if(groupIds.contains(row.get("GROUP_ID").toString()))
	        	{
	        		continue;
	        	}
	        	else
	        	{
	        		Hashtable<String,String> hash=new Hashtable();
	        		hash.put("GROUP_NAME",row.get("DISPLAY_NAME").toString());
	        		hash.put("SID_STRING",row.get("GROUP_ID").toString());
	        		// SID_STRING carries the group id; a missing description is shown as "-".
	        		hash.put("MEMBER_OF_DESCRIPTION",row.get("DESCRIPTION")!=null? row.get("DESCRIPTION").toString():"-");
	        		groupIds.add(row.get("GROUP_ID").toString());
	        		tableData.add(hash);
	        	}
	        }
	 	}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
		return tableData;
	}
}
