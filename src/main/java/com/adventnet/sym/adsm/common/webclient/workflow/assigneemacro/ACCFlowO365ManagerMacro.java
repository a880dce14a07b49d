/*
 * Adapts the O365 object-manager assignee macro to ACC tasks. copyObjectDetails copies each task
 * result row's object guid into the ACC macro mapping table and keeps those rows in the inherited
 * macroConfDataObj. getCriteriaForTechnician later filters that same DataObject by login and
 * validation status to build an object-id criteria on the result table. Because of this shared
 * field, the copy step, or some other filling of macroConfDataObj, has to come before any criteria
 * request.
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
 * Similar to the O365ManagerMacro but for ACC: copies the task's object guids into the macro mapping table
 *
 */
public class ACCFlowO365ManagerMacro extends O365ManagerMacro {

	public ACCFlowO365ManagerMacro(Long requestId, Long reqMonitorTaskId) {
		super(requestId, reqMonitorTaskId, WFAssigneeMacroHandler.OBJECT_MANAGER_MACRO, ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING, ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
	}
	
	@Override
	public ArrayList<String> copyObjectDetails() {
		ArrayList<String> objectGuidList = new ArrayList<>();
		try {
			// Starting from a new DataObject drops rows from any earlier call, so only this task's
			// mapping rows remain for later lookups.
			macroConfDataObj = CommonUtil.getPersistence().constructDataObject();
			DataObject dataObj = CommonUtil.getPersistence().get(getParentTableName(), new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), QueryConstants.EQUAL));
			Iterator it = dataObj.getRows(getParentTableName());
			while (it.hasNext()) {
				Row parenTableRow = (Row) it.next();
				Long uniqueId = (Long) parenTableRow.get("UNIQUE_ID");
				String objectGuid = (String) parenTableRow.get(ACCConstants.OBJECT_ID);
				Row row = new Row(getTableName());
				row.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
				// The mapping row keeps the result row's UNIQUE_ID, which later serves as the key
				// for removing duplicates per technician.
				row.set("REQ_MONITOR_TASK_RESULT_ID", uniqueId);
				row.set("OBJECT_GUID", objectGuid);
				macroConfDataObj.addRow(row);
				objectGuidList.add(objectGuid);
			}
			// Persists every new row at once. An exception earlier in the loop skips the save, yet
			// the partly filled guid list is still returned.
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
		// The admin login is not filtered: a null criteria is returned.
		if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
			return criteria;
		}
		try {
			Criteria crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			// Rows with a validation status are taken first, de-duplicated by result id. For
			// example, (21,a), (21,a), (22,b) yield guids [a,b].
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
			// The fallback runs only when no validated row exists. It takes rows without a status
			// whose guid is still yet to validate; for example, (23,c), (24,d) with list [c] yield
			// [c].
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
		// When nothing matched, or the lookup failed, a criteria comparing the object id to null
		// is returned rather than null.
		if(idList.size() > 0) {
			criteria = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.OBJECT_ID), guids.toArray(), QueryConstants.IN);
		} else {
			criteria = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.OBJECT_ID), null, QueryConstants.EQUAL);
		}
		return criteria;
	}
}
