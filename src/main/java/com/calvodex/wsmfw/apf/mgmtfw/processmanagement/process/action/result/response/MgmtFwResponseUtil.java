/*
 * Static helpers that query the persistence layer about one action execution, keyed by its
 * ACTION_EXEC_ID. getActionId and isAllObjectsSuccessful read the MgmtFwActionExecution row, while
 * isAllObjectsResponseReceived checks for PENDING rows in a table the caller names. A
 * DataAccessException is rethrown as a DBError of type DATABASE_ERROR, and a missing execution row
 * raises a DBError of type DATABASE_QUERY_ERROR.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;

public class MgmtFwResponseUtil {

    public static String getActionId(Long actionExecId){
        try {
            Criteria criteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("MgmtFwActionExecution", criteria);
            // An unknown execution id yields an empty result and therefore a DATABASE_QUERY_ERROR.
            if (dataObject.isEmpty()) {
                throw new MgmtFwException.DBError("Exception while retrieving user input data.", MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
            }
            Row row = dataObject.getFirstRow("MgmtFwActionExecution");
            // Only the first row is read, and its ACTION_ID is cast to String.
            return (String) row.get("ACTION_ID");
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to retrieve actionId.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

    /**
     * tableName must have ACTION_EXEC_ID and STATUS columns; the method returns true once no row
     * of this execution is still PENDING, which includes the case of no rows at all.
     */
    public static boolean isAllObjectsResponseReceived(Long actionExecId, String tableName){
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "ACTION_EXEC_ID"), actionExecId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "STATUS"), "PENDING", 0));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tableName, criteria);
            return dataObject.isEmpty();
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to getting processed objects of the action with executionId: " + actionExecId, MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }
    public static boolean isAllObjectsSuccessful(Long actionExecId){

        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("MgmtFwActionExecution", new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, 0));
            if (dataObject.isEmpty()) {
                throw new MgmtFwException.DBError("Failed to getting processed objects of the action with executionId: " + actionExecId, MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
            }
            Row row = dataObject.getFirstRow("MgmtFwActionExecution");
            // Compares the stored counts rather than per-object statuses: 5 associated and 5
            // processed gives true, 5 and 3 gives false; both values are read as Long.
            return
                    ((Long) row.get("ASSOCIATED_OBJECTS_COUNT")).equals(
                            (Long) row.get("PROCESSED_OBJECTS_COUNT")
                    );

        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to getting processed objects of the action with executionId: " + actionExecId, MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }
}
