/*
 * Links the request's single source app instance to the process of the given management operation
 * that belongs to that instance's application, and attaches the request's processed data as
 * payload. The config and application rows for that id are fetched and the application name is
 * read. The first process registered under the management id with that app name then gets a record
 * in the inherited process data set.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.MgmtFwProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MgmtFwMultiDirEntityProcessBuilder extends MgmtFwProcessBuilder {

    @Override
    public void createProcess(Long taskId, String managementId, MgmtFwTaskRequest taskRequest) {
        Long appInstanceId = taskRequest.getSourceConfigId();

        try {
            List<String> tables = new ArrayList<>();
            tables.add("APFAppConfig");
            tables.add("APFApplications");

            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appInstanceId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);

            if (!dataObject.isEmpty()) {
                // The criteria selects exactly one config id, so the first APFApplications row is
                // the application of that instance.
                Row row = dataObject.getFirstRow("APFApplications");
                String appName = (String) row.get("APP_NAME");

                Set<MgmtFwProcess> processSet = MgmtFwProcess.getProcesses(managementId);
                processSet.stream().filter((process) -> process.getAppName().equals(appName)).findFirst().ifPresent((process) -> {
                    // This uses the three-argument overload, so the request's processed data
                    // travels with the record as its payload.
                    setProcessData(process.getProcessId(), appInstanceId, taskRequest.getProcessedData());
                });
            }
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to get data from database.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }
}
