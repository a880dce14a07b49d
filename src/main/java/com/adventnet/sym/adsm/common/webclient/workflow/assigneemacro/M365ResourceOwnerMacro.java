/*
 * Copies and reads the Microsoft 365 group inputs of a resource-owner review task, on top of the
 * general resource-owner macro. copyObjectDetails rebuilds macroConfDataObj from the task's
 * multi-input rows, saves one macro row per input value and returns those values.
 * getCurrentMemberDetails takes the same input values as group ids and lists the ids of their
 * current, non-deleted members, reading groups or users depending on the request's action.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;

public class M365ResourceOwnerMacro extends ResourceOwnerMacro {
    public M365ResourceOwnerMacro(Long requestId, Long reqMonitorTaskId) {
        super(requestId, reqMonitorTaskId);
    }
   
    @Override
    public ArrayList<String> copyObjectDetails() { 
		DataSet dataSet = null;
        Connection connection = null;
        ArrayList objectGuidList = new ArrayList();
        try {
            // A fresh data object replaces any earlier staged rows, so only this call's rows are
            // written.
            macroConfDataObj = CommonUtil.getPersistence().constructDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(getParentTableName()));
            selectQuery.addSelectColumn(Column.getColumn(getParentTableName(), "*"));
            selectQuery.addJoin(new Join(Table.getTable(getParentTableName()), Table.getTable("ReqMonitorTaskInputDetails"), new String[] { "TASK_SINGLE_INPUT_ID" }, 
            		new String[] { "TASK_SINGLE_INPUT_ID" }, Join.LEFT_JOIN));
            
            // Filtering on the joined input details restricts rows to this task, which makes the
            // left join act like an inner join here, since a row needs a matching detail to pass.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), QueryConstants.EQUAL));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // Rows are streamed through RelationalAPI on a raw connection, which the finally block
            // closes even on failure.
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
                // OBJECT_GUID and SERVER_VALUE are both filled from the input's SERVER_VALUE, and
                // the input's UNIQUE_ID becomes REQ_MONITOR_TASK_MULTIPLE_INPUT_ID.
                String objectGuid = (String) dataSet.getValue("SERVER_VALUE");
                String serverValue = (String) dataSet.getValue("SERVER_VALUE");
                Row row = new Row(getTableName());
                row.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
				row.set("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID",uniqueId);
				row.set("OBJECT_GUID", objectGuid);
                row.set("SERVER_VALUE", serverValue);
                macroConfDataObj.addRow(row);
                objectGuidList.add(serverValue);
            }
			// On an exception the error is printed and the values collected so far are still
			// returned.
			CommonUtil.getPersistence().update(macroConfDataObj);
        }catch(Exception E){
        	E.printStackTrace();
        }finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
        return objectGuidList;
    }
    
    @Override
	public ArrayList<String> getCurrentMemberDetails(){
		ArrayList<String> memberGuids = new ArrayList<>();
		try{
			ArrayList<String> currentGroupSids = new ArrayList<>();
		  	// Gathers the task's input values, used below as group ids.
		  	SelectQuery query = new SelectQueryImpl(
					Table.getTable(getParentTableName()));
			query.addSelectColumn(Column.getColumn(getParentTableName(), "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(getParentTableName(), "SERVER_VALUE"));
			query.addJoin(new Join(getParentTableName(), "ReqMonitorTaskInputDetails",
	           		new String[] { "TASK_SINGLE_INPUT_ID" }, new String[] { "TASK_SINGLE_INPUT_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"),
					getReqMonitorTaskId(),QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator<Row>	iterator = dataObject.getRows(getParentTableName());
			
			while(iterator.hasNext()){
				Row row = iterator.next();
				currentGroupSids.add((String) row.get("SERVER_VALUE"));
			}
				
			String detailsTable = null, uniqueId = null;
			// Group-revoke actions read member groups from O365Groups by GROUP_ID; every other
			// action reads member users from O365Users by OBJECT_ID.
			if(ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(getReqMonitorTaskId()))){
				detailsTable = "O365Groups"; uniqueId = "GROUP_ID";
			}else{
				detailsTable = "O365Users"; uniqueId = "OBJECT_ID";
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTable));
			// Members are matched through O365GroupMembers.OBJECT_ID, and only memberships not
			// marked deleted count.
			selectQuery.addJoin(new Join(detailsTable, "O365GroupMembers", new String[] { uniqueId }, new String[] { "OBJECT_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"),false, QueryConstants.EQUAL));
			
			// O365Groups is joined a second time under the alias GROUP_TABLE, so in the group case
			// the parent group stays separate from the member group.
			selectQuery.addJoin(new Join(Table.getTable("O365GroupMembers"),
					Table.getTable("O365Groups", "GROUP_TABLE"),new String[]{"GROUP_ID"},new String[]{"GROUP_ID"},Join.INNER_JOIN));
			
			// ANDs the group-id filter onto the criteria set above, which must therefore be set
			// first.
			selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("GROUP_TABLE", "GROUP_ID"), currentGroupSids.toArray(), QueryConstants.IN)));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable, uniqueId));
			
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			iterator = dataObject.getRows(detailsTable);
			while(iterator.hasNext()){
				Row row = iterator.next();
				memberGuids.add((String) row.get(uniqueId));
			}
			
		} catch (Exception e){
			// Errors are printed and the members gathered so far are returned.
			e.printStackTrace();
		}
		return memberGuids;
	}
}
