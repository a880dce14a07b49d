package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtHandler {

	/**
	 * Daily sync of the Group Policy Containers of a domain and their link details,
	 * rebuilding the GPOtoLinkedObjects rows from LinkedObjectToGPOs.
	 */
	public static void syncGPODetails(String domainName, Long loginId){
		try {
			System.out.println("Daily GPO Sync started");
			// The containers are synchronized first so that ADSMGPODetails holds current GUIDs and
			// DNs when the join reads it.
			ADSyncHandler.synchronizeData(HDTDomainHandler.getConfiguredValues(domainName, loginId), new String[] { "GroupPolicyContainer" },true,false);
			Class gpoMgmtActionClass = Class.forName("com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOMgmtAction");
			// The link table has to be repopulated before it is queried below, or the rebuilt rows
			// would come from stale links.
			Method populateLinkedObjectToGPOsMethod = gpoMgmtActionClass.getMethod("populateLinkedObjectToGPOs",new Class[]{String.class,Long.class,ArrayList.class,boolean.class,boolean.class,boolean.class,boolean.class});
			// The populate step runs through reflection with a null target, so it must be a static
			// method with exactly these seven parameter types. Any change to that signature fails
			// here at runtime, and the catch below swallows the failure.
			populateLinkedObjectToGPOsMethod.invoke(null, domainName,loginId,new ArrayList(),false,true,false,true);
			String[] LinkedObjectToGPOsColumns = new String[]{"LINKED_OBJECT_NAME","LINKED_OBJECT_GUID","LINKED_OBJECT_CN","LINK_STATUS","ENFORCE_STATUS","GPO_DOMAIN_NAME","LINKED_OBJECT_CLASS","LINK_ID","GPO_DN"};
			String[] ADSMGPODetailsColumns = new String[]{"OBJECT_GUID","GPO_DN"};
			ArrayList<String> gpcGuids = new ArrayList<String>();
			DataObject gpoLinksDataObject = CommonUtil.getPersistence().constructDataObject();
			HashMap dnVsGuid = new HashMap();
			Table baseTable = Table.getTable("LinkedObjectToGPOs");
			Table joinTable = Table.getTable("ADSMGPODetails");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[] { "GPO_DN" }, new String[] { "GPO_DN" }, 2);
			query.addJoin(join);
			for(String col : LinkedObjectToGPOsColumns){
				query.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", col));
			}
			for(String col : ADSMGPODetailsColumns){
				query.addSelectColumn(Column.getColumn("ADSMGPODetails", col));
			}
			// The filter keeps only non-inherited links for this domain, with IS_DELETED compared
			// to 1 on both tables exactly as written.
			Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), Integer.valueOf(1), 0));
			crit = crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_INHERITED_LINK"), Boolean.valueOf(false), 0));
			crit = crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_DELETED"), Integer.valueOf(1), 0));
			query.setCriteria(crit);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if (!dobj.isEmpty()) {
				// Every GUID read here is also used for the delete below. A GPO whose link rows
				// were all filtered out therefore still has its old GPOtoLinkedObjects rows
				// removed.
				Iterator it = dobj.getRows("ADSMGPODetails");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String gpcGuid = (String) row.get("OBJECT_GUID");
					gpcGuids.add(gpcGuid);
					// If two detail rows share a GPO_DN, the later GUID wins in the map, but both
					// GUIDs stay in the delete list.
					dnVsGuid.put((String) row.get("GPO_DN"), gpcGuid);
				}
			}
			if (!dobj.isEmpty()) {
				Iterator it = dobj.getRows("LinkedObjectToGPOs");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					// Only links whose GPO_DN was seen among the joined ADSMGPODetails rows are
					// copied, so a link with no GPO GUID for this domain never gets a row.
					if (dnVsGuid.get((String) row.get("GPO_DN")) != null) {
						Row rowToBeUpdated = new Row("GPOtoLinkedObjects");
						rowToBeUpdated.set("OBJECT_GUID", dnVsGuid.get((String) row.get("GPO_DN")));
						rowToBeUpdated.set("GPO_LINK_OBJECT_NAME", row.get("LINKED_OBJECT_NAME"));
						rowToBeUpdated.set("GPO_LINK_OBJECT_GUID", row.get("LINKED_OBJECT_GUID"));
						rowToBeUpdated.set("GPO_LINK_OBJ_CANONICAL_NAME", row.get("LINKED_OBJECT_CN"));
						rowToBeUpdated.set("LINK_STATUS", row.get("LINK_STATUS"));
						rowToBeUpdated.set("ENFORCE_STATUS", row.get("ENFORCE_STATUS"));
						rowToBeUpdated.set("DOMAIN_NAME", row.get("GPO_DOMAIN_NAME"));
						rowToBeUpdated.set("OBJECT_CLASS", row.get("LINKED_OBJECT_CLASS"));
						gpoLinksDataObject.addRow(rowToBeUpdated);
					}
				}
			}
			// old links are deleted in chunks of GUIDs before the fresh rows are added
			int CHUNK_SIZE = 200;
			Criteria deleteCriteria = new Criteria(Column.getColumn("GPOtoLinkedObjects", "DOMAIN_NAME"), domainName, 0,false);
			for (int i = 0, gpcGuidsSize = gpcGuids.size(); i < gpcGuidsSize; i += CHUNK_SIZE) {
				int end = Math.min(gpcGuidsSize, i + CHUNK_SIZE);
				ArrayList<String> chunkedList = new ArrayList<String>(gpcGuids.subList(i, end));
				CommonUtil.getPersistence().delete(deleteCriteria.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), chunkedList.toArray(new String[chunkedList.size()]), 8,false)));
			}
			// The add runs only after every chunked delete, so rows rebuilt for the same GUIDs do
			// not sit beside their stale copies. If a delete throws, the add is skipped and the
			// old rows stay.
			CommonUtil.getPersistence().add(gpoLinksDataObject);
			System.out.println("Daily GPO Sync completed");
		}
		catch (Exception e) {
			// All failures are only printed, and the caller is never told whether the sync
			// finished.
			e.printStackTrace();
		}
	}

	/**
	 * Fills the overall status message and column details for a bulk GPO operation.
	 */
	public static void fillReturnMsgObj(JSONObject returnMsg,String operation,int anyError,AdventNetResourceBundle rb) {
		// Only the value 1 counts as an error, and any other value takes the success branch. An
		// operation name that matches nothing leaves overAllMsg unset.
		if (anyError == 1) {
			returnMsg.put("overAllMsgType", "error");
			if (operation.equals("bulkDisableLink")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_errors_disabling_links"));
			} 
			else if (operation.equals("bulkEnableLink")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_errors_in_enabling_links"));
			}
			else if (operation.equals("bulkEnforce")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_err_in_enforcing_links"));
			}
			else if (operation.equals("bulkRemoveEnforce")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_err_in_rem_enforce_of_links"));
			}
			else if (operation.equals("blockInheritance")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_err_in_block_inherit"));
			} 
			else if (operation.equals("unblockInheritance")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_err_in_unblock_inherit"));
			}
			else if (operation.equals("bulkRemoveLink")) {
				// bulkRemoveLink has an error message only. On success it falls through with empty
				// colData, col and oprtn.
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_unable_to_rem_some_gpo_links"));
			}
		} 
		else {
			returnMsg.put("isMoreLink", rb.getString("admp.deleg.hdt_deleg.hdt_reports.filters.more_details"));
			returnMsg.put("linkHeader", rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details"));
			returnMsg.put("linkCols", new JSONArray("[{'COL_NAME':'objName','COL_WIDTH':'60%'},{'COL_NAME':'msg','COL_WIDTH':'40%'}]"));
			
			JSONArray detailsArr = new JSONArray();
			// The array is put before anything is added to it, so callers receive an empty
			// statusList to fill in.
			returnMsg.put("statusList", detailsArr);
			
			returnMsg.put("overAllMsgType", "success");
			
			String colData = "";
			String col = "";
			String oprtn = "";
			
			if (operation.equals("bulkDisableLink")) {
				// colData holds a resource key rather than translated text, unlike overAllMsg and
				// oprtn, which are resolved through rb.
				colData = "admp.mgmt.common.text.disabled";
				col = "LINK_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_gpo_links_disabled_successfully"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.disable_links");
			} else if (operation.equals("bulkEnableLink")) {
				colData = "admp.mgmt.common.text.enabled";
				col = "LINK_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_gpo_links_are_enabled_success"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.enable_links");
			}
			else if (operation.equals("bulkEnforce")) {
				colData = "admp.mgmt.gpo_mgmt_enforced";
				col = "ENFORCE_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_gpo_links_are_enforced_success"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.enforce");
			}
			else if (operation.equals("bulkRemoveEnforce")) {
				colData = "admp.mgmt.gpo_mgmt_not_enforced";
				col = "ENFORCE_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_suc_now_gpolinks_not_enforced"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.remove_enforce");
			}
			else if (operation.equals("blockInheritance")) {
				colData = "admp.mgmt.gpo_mgmt_blocked";
				col = "GPO_INHERITANCE_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt.blocked_gpo_inher_successfully"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.block_inheritance");
			} 
			else if (operation.equals("unblockInheritance")) {
				colData = "admp.mgmt.gpo_mgmt_not_blocked";
				col = "GPO_INHERITANCE_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt.unblocked_gpo_inher_successfully"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.unblock_inheritance");
			}
			
			returnMsg.put("colData", colData);
			returnMsg.put("col", col);
			returnMsg.put("oprtn", oprtn);
		}
	}
}
