package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwDataTable;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwQueryGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Input of an action in two steps: the raw data for the action (D1) and that data made into what
 * the action's executor takes (D2).
 */
public interface MgmtFwInputDataHandler<D1, D2> {

    D1 getDataForAction(Long prevActionExecId, MgmtFwProcessAction action, Long actionExecId, Boolean isRetry);

    D2 handleInputData(MgmtFwProcessAction action, Long actionExecId, D1 inputData);

    /**
     * The management task an action execution belongs to: action execution, sub process
     * execution, process execution, task.
     */
    static Long getTaskId(Long actionExecId) {
        try {
            List<MgmtFwDataTable> tables = new ArrayList<MgmtFwDataTable>();
            tables.add(new MgmtFwDataTable("MgmtFwTask", new ArrayList<String>() {{
                add("TASK_ID");
            }}));
            tables.add(new MgmtFwDataTable("MgmtFwProcessExecution", new ArrayList<String>() {{
                add("EXEC_ID");
            }}));
            tables.add(new MgmtFwDataTable("MgmtFwSubProcessExecution", new ArrayList<String>() {{
                add("SUB_PROCESS_EXEC_ID");
            }}));
            tables.add(new MgmtFwDataTable("MgmtFwActionExecution", new ArrayList<String>() {{
                add("ACTION_EXEC_ID");
            }}));
            Criteria criteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, QueryConstants.EQUAL);
            SelectQuery query = MgmtFwQueryGenerator.get(tables, new ArrayList<String>(), criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject.isEmpty()) {
                throw new MgmtFwException.DBError("No task for the action execution " + actionExecId, MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
            }
            return (Long) dataObject.getFirstRow("MgmtFwTask").get("TASK_ID");
        } catch (MgmtFwException.DBError e) {
            throw e;
        } catch (Exception e) {
            throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
        }
    }
}
