/*
 * Resolves group-membership entitlements for access certification. getApplicableEntitlement joins
 * groups to their member objects and to a request's task inputs, building a map from resource GUID
 * to group name and SID. getRevokeListAvailableForUniqId lists the groups named in a request task,
 * optionally limited to the object's own groups, a search text and macro-assigned criteria.
 * getACCRequestEntitlementApplicants syncs group members and checks a non-admin login's delegation
 * per group. It then widens or narrows the campaign's selected GUIDs with the members of the
 * chosen groups.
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
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADGroupMembershipEntitlement extends ACCEntitlement {


    /**
     * Indexed by objectType - 1, so type 1 picks the first id and type 2 the second. Any other
     * type throws ArrayIndexOutOfBoundsException, and a null type throws on unboxing.
     */
    static Long[] WF_ACTION_IDS = {WorkFlowUtil.GROUP_MEMBERSHIP_USER_ACTION_ID,
                                WorkFlowUtil.GROUP_MEMBERSHIP_GROUP_ACTION_ID};
	@Override
	public Long getWFActionIdForEntitlement(Integer objectType) {
		return WF_ACTION_IDS[objectType-1];
	}
	private static Logger logger = Logger.getLogger(ADGroupMembershipEntitlement.class.getName());

	@Override
	public JSONObject getApplicableEntitlement(String resourceTable, ArrayList<String> resourceList, Long requestId, ArrayList<String> selectedResources) {
		JSONObject memberShipDetails = new JSONObject();
		DataSet ds = null;
		Connection conn = null;
		try {
			// resourceTable is aliased as CATEGORY_TABLE, so the same query serves whatever object
			// table the caller names. The joins link each group to its member objects through the
			// linked-attribute table, and to the request's task inputs by matching SID_STRING
			// against SERVER_VALUE.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
			sq.addJoin(new Join("ADSMGroupGeneralDetails","ADSMLinkedAttrMemberDetails",new String[]{"UNIQUE_ID"},new String[]{"FRONTLINK_OBJECT_ID"},2));
			sq.addJoin( new Join(Table.getTable("ADSMLinkedAttrMemberDetails"), Table.getTable(resourceTable,"CATEGORY_TABLE"), new String[] { "BACKLINK_OBJECT_ID" }, new String[] { "UNIQUE_ID" }, 2));
			sq.addJoin(new Join(Table.getTable("ADSMGroupGeneralDetails"),Table.getTable("ReqMonitorTaskMultiInput"),new String[] {"SID_STRING"},new String[] {"SERVER_VALUE"}, 2));
			sq.addJoin(new Join(Table.getTable("ReqMonitorTaskMultiInput"),Table.getTable("ReqMonitorTaskInputDetails"),new String[] {"TASK_SINGLE_INPUT_ID"},new String[] { "TASK_SINGLE_INPUT_ID" }, 2));
			sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"));
			sq.addSelectColumn(Column.getColumn("CATEGORY_TABLE", "OBJECT_GUID"));

			// Limits rows to this request's task inputs and to the given resource GUIDs. An empty
			// selectedResources adds no SID condition, so every group input of the request counts.
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails","REQ_MONITOR_TASK_ID"),requestId,0);
			criteria = criteria.and(new Criteria(Column.getColumn("CATEGORY_TABLE", "OBJECT_GUID"), resourceList.toArray(), 8));
			if(!selectedResources.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput","SERVER_VALUE"),selectedResources.toArray(),8));
			}
			sq.setCriteria(criteria);
			RelationalAPI api =RelationalAPI.getInstance();
			conn = api.getConnection();
			ds = api.executeQuery(sq, conn);
			// Groups rows per resource GUID. Example: rows (G, X, S1) and (G, Y, S2) yield
			// {"G":{"X":"S1","Y":"S2"}}; a repeated group name under one GUID keeps the last SID.
			while (ds.next()) {
				String resourceGuid = ds.getAsString("OBJECT_GUID");

				JSONObject groupDetail = memberShipDetails.optJSONObject(resourceGuid);
				if(groupDetail == null) groupDetail = new JSONObject();
				groupDetail.put(ds.getAsString("GROUP_NAME"),ds.getAsString("SID_STRING"));

				memberShipDetails.put(resourceGuid,groupDetail);
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return memberShipDetails;
	}

	@Override
	public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String reqUniqId, Long reqMonitorTaskId, Integer requestOperation, String searchTxt, boolean overrideAccessCheck, Long loginId) {
		ArrayList<Hashtable<String,String>> tableData = new ArrayList<Hashtable<String,String>>();  
		try {
			ObjectUVHCache uvhCache = ObjectUVHCache.getInstance();
			// uniqId is used only further down, when the access check is not overridden.
			Long uniqId = uvhCache.getUniqueId(requestOperation, reqUniqId);
			String detailsTable="ADSMGroupGeneralDetails";
			SelectQuery mainQuery = new SelectQueryImpl(Table.getTable(detailsTable));
			mainQuery.addSelectColumn(Column.getColumn(detailsTable, "UNIQUE_ID"));
			mainQuery.addSelectColumn(Column.getColumn(detailsTable, "GROUP_NAME"));
			mainQuery.addSelectColumn(Column.getColumn(detailsTable, "SID_STRING"));
			mainQuery.addSelectColumn(Column.getColumn(detailsTable, "DESCRIPTION"));
			// Joining SID_STRING to SERVER_VALUE keeps only groups named among the task's inputs.
			mainQuery.addJoin(new Join(Table.getTable(detailsTable),Table.getTable("ReqMonitorTaskMultiInput"),new String[] {"SID_STRING"},new String[] {"SERVER_VALUE"}, 2));
			mainQuery.addJoin(new Join(Table.getTable("ReqMonitorTaskMultiInput"),Table.getTable("ReqMonitorTaskInputDetails"),new String[] {"TASK_SINGLE_INPUT_ID"},new String[] { "TASK_SINGLE_INPUT_ID" }, 2));
			mainQuery.addSortColumn(new SortColumn(Column.getColumn(detailsTable, "GROUP_NAME"), true));
			Criteria c = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails","REQ_MONITOR_TASK_ID"),reqMonitorTaskId,0);

			// Without the override, only groups whose linked-attribute rows have this object as
			// the back link are listed, that is, groups the object belongs to.
			if(!overrideAccessCheck) {
				mainQuery.addJoin(new Join(Table.getTable(detailsTable), Table.getTable("ADSMLinkedAttrMemberDetails"),new String[] { "UNIQUE_ID" }, new String[] { "FRONTLINK_OBJECT_ID" },2));
				c =c.and(new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID"), uniqId,0));
			}

			// searchTxt must not be null; a null throws inside the try, and the method then
			// returns an empty list. A non-empty text matches group names containing it, wrapped
			// in * wildcards.
			if (!searchTxt.equals("")) {
				c = c.and(new Criteria(Column.getColumn(detailsTable, "GROUP_NAME"), "*" + searchTxt + "*", 2));
			}
			
			// For a technician assigned by a workflow macro, the macro's revoke criteria further
			// limit the rows, but only when object status is available for the request.
			Long requestId = WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(reqMonitorTaskId);
			Hashtable macroBasedTechHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId,loginId);
			Boolean isMacroBasedTechnician = (Boolean)macroBasedTechHash.get("IS_ASSIGNED_BY_MACRO");
			String macro =  null;
			if(isMacroBasedTechnician){
				macro = (String)macroBasedTechHash.get("MACRO");
			}
			if(macro!=null){
				Boolean isObjectStatusAvailable = WFAssigneeMacroHandler.isObjectStatusAvailable(macro,requestId);
				if(isObjectStatusAvailable && isMacroBasedTechnician) {
					Criteria objCrit =  WFAssigneeMacroHandler.getRevokeObjCriteria(macro,requestId,reqMonitorTaskId,loginId);
					c = c.and(objCrit);
				}
			}
			
			mainQuery.setCriteria(c);
			DataObject dObject = CommonUtil.getPersistence().get(mainQuery);
			Iterator itr = dObject.getRows(detailsTable);
			ArrayList<String> sidList = new ArrayList<String>();
			// The joins can return a group more than once; sidList keeps the first row for each
			// SID. A missing DESCRIPTION shows as "-".
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				if (sidList.contains(row.get("SID_STRING").toString())) {
					continue;
				}
				Hashtable<String,String> listHash = new Hashtable<String,String>();
				listHash.put("GROUP_NAME", row.get("GROUP_NAME").toString());
				listHash.put("SID_STRING", row.get("SID_STRING").toString());
				listHash.put("MEMBER_OF_DESCRIPTION", row.get("DESCRIPTION")!=null?row.get("DESCRIPTION").toString():"-");
				sidList.add(row.get("SID_STRING").toString());
				tableData.add(listHash);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tableData;
	}

	@Override
	public ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants (ACCObject accObject, AdmpInput inputDetails) {
		ArrayList<HashMap<String, String>> selectedGUIDsList = new ArrayList<>();
		// isAllObjSelected decides, at the end, whether the campaign's selected GUIDs are widened
		// by the groups' members or filtered to them.
		boolean isAllObjSelected = accObject.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION);
		String domainName = accObject.getDomainName();
		Long loginId = accObject.getCreatedBy();
		ArrayList<String> groupSids = new ArrayList<>();
		for (FcOption fcOption : inputDetails.getMultipleInput()) {
			groupSids.add(fcOption.getValue());
		}
		Hashtable<String, Properties> groupProps = GroupHandler.getGroupPropsFromSid(groupSids);
		ArrayList<String> groupGuids = new ArrayList<>();
		try {
			logger.log(Level.INFO, "Group Members Sync Triggered for ACC Group Membership for campaign ID :" +accObject.getCampaignId());
			// Group membership data for the domain is refreshed before members are read, so the
			// result reflects the sync.
			DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"GroupMember"});
			logger.log(Level.INFO, "Group Members Sync Completed for ACC Group Membership for campaign ID :" +accObject.getCampaignId());
			Set<String> resMemberGuids = new HashSet<>(accObject.getSelectedGuids()); 
			Set<String> memberGuids = new HashSet<>();
			
			HashMap ouAndExcludeMap = new HashMap();
			Hashtable includeExcludeGroupOUMap = new Hashtable();
			Criteria ouCriteria = null;
			// Members are looked up in the user table when the campaign targets users, otherwise
			// in the group table.
			String generalDetailsTable = accObject.getObjectType().equals(LinkedAttributesUtil.USER_TYPE_ID) ? "ADSMUserGeneralDetails" : "ADSMGroupGeneralDetails";

			// For any login other than the admin, the delegated OUs of every forest domain are
			// merged into one map. A domain with an empty map gets its default naming context
			// mapped to false, and a null map adds nothing. ouCriteria built from the merged map
			// limits which members are read, while the admin keeps ouCriteria null.
			if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
				ADMPAuthObject authObject = new ADMPAuthObject(loginId);
				includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,domainName,ACCConstants.ACC_ACTION_ID,true,authObject);
				ArrayList<String> trustedDomains = DomainHandler.getForestDomains(domainName);
				for (Object domain : trustedDomains) {
					HashMap ouMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction((String)domain,ACCConstants.ACC_ACTION_ID,authObject);
					if(ouMap != null){
						if(ouMap.isEmpty()){
							ouMap.put(DomainUtil.getDefaultNamingContext((String)domain),false);
						}
						ouAndExcludeMap.putAll(ouMap);
					}
				}
				ouCriteria = OUUtil.getOUCriteriaForExludedOus(generalDetailsTable, ouAndExcludeMap,ACCConstants.ACC_ACTION_ID,true);
			}
			// Groups outside the campaign's domain are skipped; the domain names are compared
			// case-insensitively.
			for (String groupDn : groupProps.keySet()) {
				Properties props = groupProps.get(groupDn);
				if (!accObject.getDomainName().equalsIgnoreCase(props.get("DOMAIN_NAME").toString())) {
					continue;
				}
				if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
					boolean isAuthorized = HelpdeskUtil.isAuthorizedGroup((ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"), (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"),
							ouAndExcludeMap,loginId,groupDn);
					// One unauthorized group stops the whole call: the error is recorded on
					// accObject and an empty list is returned, not a partial one.
					if (!isAuthorized) {
						accObject.updateErrorMsg(ACCConstants.EXCLUDED_GROUP_SPECIFIED);
						return new ArrayList<HashMap<String, String>>();
					}
				}
				groupGuids.add((String)props.get("OBJECT_GUID"));
			}
			memberGuids.addAll(GroupHandler.getGroupMembersGUID(groupGuids, domainName,generalDetailsTable, ouCriteria));
			// Example: selected {A,B} and members {B,C}; selecting all gives {A,B,C}, otherwise
			// {B}.
			if (isAllObjSelected) {
				resMemberGuids.addAll(memberGuids);
			} else {
				resMemberGuids.retainAll(memberGuids);
			}
			// Each entry carries only OBJECT_GUID, in HashSet iteration order.
			for (String selectedGuid : resMemberGuids) {
				HashMap<String, String> selectedObjDetails = new HashMap<>();
				selectedObjDetails.put("OBJECT_GUID", selectedGuid);
				selectedGUIDsList.add(selectedObjDetails);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error Occur while fetching group membership for ACC");
			e.printStackTrace();
		}
		return selectedGUIDsList;
	}
}
