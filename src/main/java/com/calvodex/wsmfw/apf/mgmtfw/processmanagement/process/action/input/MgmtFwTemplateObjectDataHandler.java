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
import java.util.Optional;

/**
 * Input read from the task's template object tables: the rows of the action's data tables that
 * belong to the task (the action's own object selection when it has one). Subclasses turn the
 * rows into what their executor takes.
 */
public abstract class MgmtFwTemplateObjectDataHandler<D1> implements MgmtFwInputDataHandler<DataObject, D1> {

    @Override
    public DataObject getDataForAction(Long prevActionExecId, MgmtFwProcessAction action, Long actionExecId, Boolean isRetry) {
        try {
            Long taskId = MgmtFwInputDataHandler.getTaskId(actionExecId);
            List<MgmtFwDataTable> tables = new ArrayList<MgmtFwDataTable>(action.getDataTables());
            if (tables.isEmpty()) {
                throw new MgmtFwException.DBError("The action " + action.getActionId() + " names no data table", MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
            }
            Criteria taskCriteria = new Criteria(Column.getColumn(tables.get(0).getTableName(), "TASK_ID"), taskId, QueryConstants.EQUAL);
            Optional<SelectQuery> selection = action.getObjectSelectionOptional(prevActionExecId, taskCriteria);
            SelectQuery query = selection.isPresent() ? selection.get() : MgmtFwQueryGenerator.get(tables, new ArrayList<String>(), taskCriteria);
            return CommonUtil.getPersistence().get(query);
        } catch (MgmtFwException.DBError e) {
            throw e;
        } catch (Exception e) {
            throw new MgmtFwException.DBError("Error while reading the input of action execution " + actionExecId, MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
        }
    }

    @Override
    public abstract D1 handleInputData(MgmtFwProcessAction action, Long actionExecId, DataObject inputData);
}
