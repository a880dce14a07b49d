/*
 * Flattens the rows of the action's first data table into a map keyed by each row's UNIQUE_ID
 * value. Each value maps column names to the row's non-null, non-primary-key values, leaving out
 * TASK_ID. Any failure is rethrown as a DataError.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.bulk;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.MgmtFwTemplateObjectDataHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class MgmtFwBulkDataHandler<D1> extends MgmtFwTemplateObjectDataHandler<D1> {

    @Override
    public D1 handleInputData(MgmtFwProcessAction action, Long actionExecId, DataObject inputData) {
        HashMap<Long, HashMap<String, Object>> userDetailsMap = new HashMap<>();
        try {
            List<String> dataTableNames = action.getDataTableNames();
            String tableName = dataTableNames.get(0);
            List<String> columns = null;
            Iterator it = inputData.getRows(tableName);
            while(it.hasNext()) {
                Row row = (Row) it.next();
                // Column names are read once from the first row and reused for every later row, so
                // all rows are taken to share one column list.
                if (Objects.isNull(columns)) {
                    columns = row.getColumns();
                }
                HashMap<String, Object> userDetails = new HashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    // Row positions are 1-based while the list index is 0-based, hence i+1; e.g.
                    // list index 0 is column 1.
                    if (!row.isPKColumn(i+1)) {
                        String attributeName = columns.get(i);
                        if (!attributeName.equalsIgnoreCase("TASK_ID") && !Objects.isNull(row.get(i+1))) {
                            userDetails.put(attributeName, row.get(i+1));
                        }
                    }
                }
                // A later row with the same UNIQUE_ID replaces the earlier entry.
                userDetailsMap.put((Long)row.get("UNIQUE_ID"), userDetails);
            }
            return (D1) userDetailsMap;
        } catch(Exception e) {
            throw new MgmtFwException.DataError("Exception while handling input-data for management action.", MgmtFwException.DataError.ErrorType.DATA_HANDLING_ERROR);
        }
    }
}
