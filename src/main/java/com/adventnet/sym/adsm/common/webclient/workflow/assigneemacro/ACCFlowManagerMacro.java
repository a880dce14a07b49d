/*
 * Lets the object-manager assignee macro of an ACC workflow work on the ACC task's result rows.
 * copyObjectDetails writes one mapping row per result row and saves them. getCriteriaForTechnician
 * then reads those mapping rows back from the same in-memory DataObject to choose which objects a
 * technician sees. The inherited macroConfDataObj field is the shared state, so it must be filled,
 * for example by copyObjectDetails, before criteria are requested.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Similar to the ModifyObjectManagerMacro but for ACC
 *
 */
public class ACCFlowManagerMacro extends ModifyObjectManagerMacro {

	public ACCFlowManagerMacro(Long requestId, Long reqMonitorTaskId) {
		super(requestId, reqMonitorTaskId, WFAssigneeMacroHandler.OBJECT_MANAGER_MACRO, ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING, ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
	}
	
	@Override
	public ArrayList<String> copyObjectDetails() {
		ArrayList<String> objectGuidList = new ArrayList<>();
		try {
			// A fresh DataObject replaces any earlier one, so later criteria lookups see only this
			// task's rows.
			macroConfDataObj = CommonUtil.getPersistence().constructDataObject();
			DataObject dataObj = CommonUtil.getPersistence().get(getParentTableName(), new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), QueryConstants.EQUAL));
			Iterator it = dataObj.getRows(getParentTableName());
			while (it.hasNext()) {
				Row parenTableRow = (Row) it.next();
				Long uniqueId = (Long) parenTableRow.get("UNIQUE_ID");
				String objectGuid = (String) parenTableRow.get(ACCConstants.OBJECT_ID);
				Row row = new Row(getTableName());
				row.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
				// The result row's UNIQUE_ID links each mapping row back to its result row, and
				// getCriteriaForTechnician uses it to skip duplicates.
				row.set("REQ_MONITOR_TASK_RESULT_ID", uniqueId);
				row.set("OBJECT_GUID", objectGuid);
				macroConfDataObj.addRow(row);
				objectGuidList.add(objectGuid);
			}
			// All rows are saved in one update. If any step throws first, nothing is saved, but
			// the guids gathered so far are still returned.
			CommonUtil.getPersistence().update(macroConfDataObj);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectGuidList;
	}
	
	@Override
	public Criteria getCriteriaForTechnician(Long loginId) {
		Criteria criteria = null;
		ArrayList idList = new ArrayList();
		ArrayList<String> guids = new ArrayList<>();
		// The admin gets a null criteria, so no restriction is added.
		if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
			return criteria;
		}
		try {
			Criteria crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			// The first pass keeps this technician's rows that already carry a validation status,
			// one per result id. For example, rows (11,g1), (11,g1), (12,g2) give guids [g1,g2].
			crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, QueryConstants.NOT_EQUAL));
			Iterator it = macroConfDataObj.getRows(getTableName(), crit);
			while(it.hasNext()) {
				Row row = (Row)it.next();
				String objectGuid = (String)row.get("OBJECT_GUID");
				Long resultId = (Long)row.get("REQ_MONITOR_TASK_RESULT_ID");
				if(!idList.contains(resultId)) {
					idList.add(resultId);
					guids.add(objectGuid);
				}
			}
			// Only when nothing is validated yet does this fall back to unvalidated rows whose
			// guid is still yet to validate. For example, rows (13,g3), (14,g4) with list [g4]
			// give [g4].
			if(idList.size() == 0) {
				ArrayList<Object> yetToValidateObjects = getYetToValidateObjects();
				crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, QueryConstants.EQUAL);            
                crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, QueryConstants.EQUAL));   
                it = macroConfDataObj.getRows(getTableName(), crit);
	               while(it.hasNext()) {
	                    Row row = (Row)it.next();
	                    String objectGuid = (String)row.get("OBJECT_GUID");
	                    Long resultId = (Long)row.get("REQ_MONITOR_TASK_RESULT_ID");
	                    if(!idList.contains(resultId) && yetToValidateObjects.contains(objectGuid)){
	                         guids.add(objectGuid);
	                         idList.add(resultId);
	                    }
	               }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no matching rows, or after a failed lookup, the criteria compares the object id to
		// null instead of returning the admin's null.
		if(idList.size() > 0) {
			criteria = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.OBJECT_ID), guids.toArray(), QueryConstants.IN);
		} else {
			criteria = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.OBJECT_ID), null, QueryConstants.EQUAL);
		}
		return criteria;
	}

}
