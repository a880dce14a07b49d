/*
 * Resolves directory manager distinguished names (DNs) for the Office 365 objects named in a
 * workflow request task, for use by assignee macros. Group management and group revoke actions
 * take each group's managers from WFAssigneeMacroUtil. Other actions go through getManagerDetails:
 * synced users are matched by immutable ID against the source-anchor table of dirsync-enabled
 * linked domains, and guests are resolved through a REST lookup of their manager and then that
 * manager's immutable ID. fillManagerDetails hands the results to the parent class, and
 * getManagerVsGuid inverts them into manager DN to GUID lists. Exceptions are printed and leave
 * partial or empty maps.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.metrack.METrackerUtil;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps the parent's request and task identifiers and adds Office 365 specific ways to find
 * managers.
 */
public class O365ManagerMacro extends ModifyObjectManagerMacro {

	public O365ManagerMacro(final Long requestId, final Long reqMonitorTaskId) {
		super(requestId, reqMonitorTaskId);
	}

	// The macro/table arguments are ignored; the ACC defaults are always used.
	public O365ManagerMacro(final Long requestId, final Long reqMonitorTaskId, final String objectManagerMacro,
			final String reqMonitorAccMacroMapping, final String reqMonitorAccTaskResultTable) {
		super(requestId, reqMonitorTaskId, WFAssigneeMacroHandler.OBJECT_MANAGER_MACRO,
				ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING, ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
	}
	
	@Override
	public void fillManagerDetails(ArrayList objectGuidList) {
		try 
		{
			Hashtable<Object, String> guidVsManagerDN = new Hashtable<Object, String>();

			// A group can have several managers, so group actions use a list of manager details
			// per GUID instead of the single DN per GUID used for users.
			if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(WorkFlowUtil.getRequestActionId(getReqMonitorTaskId())) ||
					ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(getReqMonitorTaskId()))) {
					
					Hashtable<Object, ArrayList<HashMap<String,String>>> guidVsManagersDetails = WFAssigneeMacroUtil.getGroupManagersDetails(objectGuidList, getReqMonitorTaskId());
					fillMultiManagersDetails(guidVsManagersDetails,false);
			}
			else
			{
				guidVsManagerDN = getManagerDetails(objectGuidList);
				fillManagerDetails(guidVsManagerDN);
			}

			//this code is used to update that the o365_assign_to_macro method is called in the current server.
			METrackerUtil.updateMETrackerCount(CommonUtil.ADMIN_LOGIN_ID, "wf_o365_assign_to_macro", 1l);
		}
		catch(Exception e)
		{
			// The tracker count is skipped when any earlier step throws, because the update sits
			// inside the same try block.
			e.printStackTrace();
		}
	}
	
	@Override
	public Hashtable<String, ArrayList<String>> getManagerVsGuid() {

		Hashtable<Object, String> guidVsManagerDN = new Hashtable<Object, String>();
		Hashtable<String, ArrayList<String>> managerDnVsGuid = new Hashtable<String, ArrayList<String>>();
		try {
			ArrayList objectGuidList = new ArrayList();

			// Collects every OBJECT_GUID that the parent table holds for this task, then groups
			// those GUIDs by manager DN.
			String parentTableName = getParentTableName();
			Long reqMonitorTaskId = this.getReqMonitorTaskId();
			DataObject dataObject = CommonUtil.getPersistence().get(parentTableName,
					new Criteria(Column.getColumn(parentTableName, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
			Iterator parentTableRows = dataObject.getRows(parentTableName);
			while (parentTableRows.hasNext()) {
				Row parenTableRow = (Row) parentTableRows.next();
				String objectGuid = (String) parenTableRow.get("OBJECT_GUID");

				objectGuidList.add(objectGuid);
			}

			if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS)
					.contains(WorkFlowUtil.getRequestActionId(getReqMonitorTaskId()))
					|| ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(getReqMonitorTaskId()))) {
				Hashtable<Object, ArrayList<HashMap<String, String>>> guidVsManagersDetails = WFAssigneeMacroUtil
						.getGroupManagersDetails(objectGuidList, getReqMonitorTaskId());
				Set<Object> guidSet = guidVsManagersDetails.keySet();
				for (Object guid : guidSet) {
					ArrayList<HashMap<String, String>> managerDetails = guidVsManagersDetails.get(guid);
					for (HashMap<String, String> managerDetail : managerDetails) {
						String managerDN = managerDetail.get("DISTINGUISHED_NAME");
						// Null, empty and "-" DNs are skipped, so an object without a usable
						// manager never appears in the result.
						if (managerDN != null && !managerDN.equals("") && !managerDN.equals("-")) {
							ArrayList<String> idList = new ArrayList<String>();
							// Builds the inverse map, for example g1 and g2 both managed by CN=A
							// give {CN=A: [g1, g2]}. A GUID that occurs twice in the parent table
							// is listed twice.
							if (managerDnVsGuid.containsKey(managerDN)) {
								idList = managerDnVsGuid.get(managerDN);
							}
							idList.add(guid.toString());
							managerDnVsGuid.put(managerDN, idList);
						}

					}
				}
			} else {
				guidVsManagerDN = getManagerDetails(objectGuidList);
				Iterator it = guidVsManagerDN.keySet().iterator();
				while (it.hasNext()) {
					Object guid = it.next();
					String managerDN = guidVsManagerDN.get(guid);
					// Applies the same filter and grouping as the group branch, but with exactly
					// one DN per user GUID.
					if (managerDN != null && !managerDN.equals("") && !managerDN.equals("-")) {
						ArrayList<String> idList = new ArrayList<String>();
						if (managerDnVsGuid.containsKey(managerDN)) {
							idList = managerDnVsGuid.get(managerDN);
						}
						idList.add(guid.toString());
						managerDnVsGuid.put(managerDN, idList);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return managerDnVsGuid;
	}
	
	/**
	 * Returns object ID to manager DN for users found in O365Users. Users with no match, or with
	 * no dirsync-enabled linked domain, are left out rather than mapped to null.
	 */
	public Hashtable<Object, String> getManagerDetails(ArrayList objectGuidList) {
		Hashtable<Object, String> guidVsManagerDN = new Hashtable<Object, String>();
		try {
			Hashtable guidVsImmutableId = new Hashtable();
			String detailsTableName = "O365Users";
			SelectQuery query = new SelectQueryImpl(Table.getTable(detailsTableName));
			query.addSelectColumn(Column.getColumn(detailsTableName, "IMMUTABLE_ID"));
			query.addSelectColumn(Column.getColumn(detailsTableName, "OBJECT_ID"));
			query.addSelectColumn(Column.getColumn(detailsTableName, "O365_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn(detailsTableName, "O365_USER_TYPE"));
			
            // Object IDs are queried in IN clauses of at most 1000 values. For example, 2500 IDs
            // give the ranges 0-999, 1000-1999 and 2000-2499, and every result is appended to one
            // DataObject. The same query object is reused and its criteria replaced on each pass.
            String[] objectGuidArray = new String[objectGuidList.size()];
            objectGuidArray = (String[]) (String[])objectGuidList.toArray(objectGuidArray);
            int chunk = 1000;
            String[] chunkArray = null;
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            for(int i=0; i<objectGuidArray.length; i += chunk)
            {
            	chunkArray = Arrays.copyOfRange(objectGuidArray, i, Math.min(objectGuidArray.length, i+chunk));
      			Criteria crit = new Criteria(Column.getColumn(detailsTableName, "OBJECT_ID"), chunkArray, QueryConstants.IN);
      			query.setCriteria(crit);
      			dataObj.append(CommonUtil.getPersistence().get(query));
            }

			Iterator it = dataObj.getRows(detailsTableName);
			Long waadDomainId = null;
			final ArrayList<String> guestObjectIds = new ArrayList<String>();
			while(it.hasNext()){
				Row row = (Row)it.next();
				String guid = (String) row.get("OBJECT_ID");
				String immutableid = (String) row.get("IMMUTABLE_ID");
				// Each row overwrites waadDomainId, so it ends up holding the value from the last
				// row read, and it stays null when no rows matched.
				waadDomainId = O365MgmtHandler.getWaadAccountIDFromOMPValue((Long)row.get("O365_ACCOUNT_ID"));
				String userType = (String) row.get("O365_USER_TYPE");
				// A row with an immutable ID is treated as a synced user. A row without one is
				// handled only when its user type is Guest. Any other row gets no manager.
				if (immutableid != null) {
					guidVsImmutableId.put(guid, immutableid);
				} else if(userType.equalsIgnoreCase("Guest")) {
					guestObjectIds.add(guid);
				}
			}
			
			ArrayList immutableIdList = new ArrayList(guidVsImmutableId.values());
			if(waadDomainId != null){
				waadDomainId = O365MgmtHandler.getWaadAccountIDFromOMPValue(waadDomainId);
				// Only linked domains whose account has dirsync enabled are searched. If there are
				// none, both the synced and the guest lookups are skipped.
				ArrayList<String> linkedDomainList = O365InfoCache.getInstance().getLinkedADDomains(waadDomainId);
				ArrayList dirSyncDomainList = new ArrayList<>();
				
				for(String domain: linkedDomainList){
					boolean isDirSyncEnabled = O365MgmtHandlerUtil.isLinkedWithDirSyncEnabledAccount(domain);
					if(isDirSyncEnabled){
						dirSyncDomainList.add(domain);
					}
				}
				
				if(dirSyncDomainList.size() > 0){
					// The "user" source-anchor entry names the table and column that hold the
					// on-premises value matching the immutable ID.
					Properties objectClassVsSourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId);
					Properties sourceAnchorDetails = (Properties) objectClassVsSourceAnchorDetails.get("user");
					String joinColumnName = (String) sourceAnchorDetails.get("COLUMN_NAME");
					String joinTableName = (String) sourceAnchorDetails.get("TABLE_NAME");
					Hashtable idVsManagerDN = WFAssigneeMacroUtil.getManagerDN(immutableIdList,joinTableName,joinColumnName,dirSyncDomainList);
					Set<String> keys = guidVsImmutableId.keySet();					
					for(String key : keys) {
						String immutableId = (String) guidVsImmutableId.get(key);
						String managerDn = null;
						// For objectGUID anchors the immutable ID is upper-cased before the
						// lookup. Other anchors are matched as stored.
						if(sourceAnchorDetails.get("ATTRIB_LDAP_NAME").equals("objectGUID")) {
							managerDn = (String) idVsManagerDN.get(immutableId.toUpperCase());
						} else {
							managerDn = (String) idVsManagerDN.get(immutableId);
						}
						if(managerDn != null) {
							guidVsManagerDN.put(key, managerDn);
						}
					}
					
					// Guests have no immutable ID of their own, so their manager DN is resolved
					// through the manager's identity instead.
					Hashtable guestObjectIdVsManagerDN = new Hashtable();
					if(!guestObjectIds.isEmpty()) {
						guestObjectIdVsManagerDN = getManagerDNForO365Users(guestObjectIds,joinTableName,joinColumnName,dirSyncDomainList);
						
						for (final String guestObjectId : guestObjectIds) {
							String managerDN = (String) guestObjectIdVsManagerDN.get(guestObjectId);
							if (managerDN != null) {
								guidVsManagerDN.put(guestObjectId, managerDN);
							}
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return guidVsManagerDN;
	}
	
	/**
	 * Maps each guest object ID to its manager DN in three hops: guest to manager object ID
	 * (REST), manager object ID to immutable ID (O365Users), and immutable ID to DN (join table).
	 */
	public Hashtable getManagerDNForO365Users(final ArrayList<String> objectIds, final String detailsTableName, 
			final String columnName, final ArrayList domainList) {
		Hashtable guestObjectIdVsManagerDN = new Hashtable();
		try {
			final HashMap<String, HashMap<String, String>> userVsManager = new HashMap<String, HashMap<String, String>>();
			ArrayList o365Credentials = O365MgmtHandler.getAllCredentials();
			final ArrayList<String> managersObjectIds = new ArrayList<String>();
			// Only the first stored credential's tenant is queried. Without credentials
			// userVsManager stays empty and an empty map is returned.
			Properties o365ConfigProp = (o365Credentials != null && o365Credentials.size() > 0) ? O365MgmtHandler.getAllCredentials().get(0) : null;
			if(o365ConfigProp != null){
				String tenantId = o365ConfigProp.getProperty("O365_TENANT");
				// Fills userVsManager keyed by guest object ID, where each value holds the
				// manager's OBJECT_ID.
				O365RestAPIExecutor.getManagerDetailsOfM365User(tenantId, objectIds, userVsManager);				
			}

			// Manager object IDs are deduplicated so that a manager shared by several guests is
			// queried once.
			for (final String objectId : objectIds) {
				HashMap<String,String> managerDetails = userVsManager.get(objectId);
				if(managerDetails != null && managerDetails.get("OBJECT_ID") != null) {
					String managerObjectId = managerDetails.get("OBJECT_ID");
					if(!managersObjectIds.contains(managerObjectId)) {
						managersObjectIds.add(managerObjectId);
					}
				}
			}
			 
			HashMap<String,String> managerObjectIdVsImmutableId = new HashMap<String, String>();
			if(!managersObjectIds.isEmpty()) {
				// The immutable-ID query is skipped when no guest has a manager.
				managerObjectIdVsImmutableId = getObjectImmutableId(managersObjectIds);
			}
			
			final ArrayList<String> managerImmutableIds = new ArrayList<String>();
			for(final String managerObjectId : managerObjectIdVsImmutableId.keySet()) {
				String managerImmutableId = managerObjectIdVsImmutableId.get(managerObjectId);
				if(!managerImmutableIds.contains(managerImmutableId)) {
					managerImmutableIds.add(managerImmutableId);
				}
			}
			
			// Passes "DISTINGUISHED_NAME" as the value to fetch, keyed by the manager's immutable
			// ID in the given column.
			Hashtable managerImmutableIdVsDN = WFAssigneeMacroUtil.getManagerDN(managerImmutableIds, detailsTableName, columnName, domainList, "DISTINGUISHED_NAME");
			 
			// Example: guest g1 has manager m1, m1 has immutable ID X, and X maps to DN D, so g1
			// maps to D. A break at any hop leaves g1 out.
			for (final String objectId : objectIds) {
				String managerObjectId = "";
				String managerImmutableId = "";
				String managerDN = "";
				HashMap<String,String> managerDetails = userVsManager.get(objectId);
				if(managerDetails != null && managerDetails.get("OBJECT_ID") != null) {
					managerObjectId = managerDetails.get("OBJECT_ID");
					managerImmutableId = managerObjectIdVsImmutableId.get(managerObjectId);
					if(managerImmutableId != null) {
						// Here upper-casing depends on the join column being OBJECT_GUID, not on
						// the anchor's LDAP attribute name as in getManagerDetails.
						if(columnName.equalsIgnoreCase("OBJECT_GUID")) {
							managerDN = (String) managerImmutableIdVsDN.get(managerImmutableId.toUpperCase());
						} else {
							managerDN = (String) managerImmutableIdVsDN.get(managerImmutableId);
						}
						
						if(managerDN != null && !managerDN.equals("")) {
							guestObjectIdVsManagerDN.put(objectId, managerDN);
						}
					}
				}
			}
			 
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return guestObjectIdVsManagerDN;
	}
	
	/**
	 * Maps object IDs to the IMMUTABLE_ID stored in O365Users, with the same 1000-value chunking
	 * as getManagerDetails. IDs without a row are absent from the result.
	 */
	public HashMap<String, String> getObjectImmutableId(final ArrayList<String> objectIds) {
		HashMap<String,String> objectIdVsImmutableId = new HashMap<String, String>();
		try {
			String[] objectIdArray = new String[objectIds.size()];
			objectIdArray = (String[])objectIds.toArray(objectIdArray);
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365Users"));
			query.addSelectColumn(Column.getColumn("O365Users", "IMMUTABLE_ID"));
			query.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID"));
			int chunk = 1000;
			String[] chunkArray = null;
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			for(int i=0; i < objectIdArray.length; i += chunk)
			{
				chunkArray = Arrays.copyOfRange(objectIdArray, i, Math.min(objectIdArray.length, i+chunk));
				Criteria crit = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), chunkArray, QueryConstants.IN);
				query.setCriteria(crit);
				dataObj.append(CommonUtil.getPersistence().get(query));
			}
			
			Iterator it = dataObj.getRows("O365Users");
			while(it.hasNext()) {
				Row row = (Row)it.next();
				String objectId = (String) row.get("OBJECT_ID");
				String immutableId = (String) row.get("IMMUTABLE_ID");
				// A row without an immutable ID is stored with a null value, and the caller's null
				// check then skips that manager.
				objectIdVsImmutableId.put(objectId, immutableId);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return objectIdVsImmutableId;
	}
	
}
