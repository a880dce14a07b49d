/*
 * Records, for each app instance in the request, which process of the given management operation
 * handles it. One fetch loads the APFAppConfig and APFApplications rows for all requested instance
 * ids. The loop then reads each instance's application name from that data object, matches it
 * against the processes registered under the management id, and stores a process-id/instance pair
 * through the inherited setProcessData. Instances with no matching process are left out, so the
 * result can hold fewer entries than were requested.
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

public class MgmtFwMultiAppProcessBuilder extends MgmtFwProcessBuilder {

    @Override
    public void createProcess(Long taskId, String managementId, MgmtFwTaskRequest taskRequest) {
        Set<Long> appInstanceSet = taskRequest.getAppInstanceSet();

        try {
            List<String> tables = new ArrayList<>();
            tables.add("APFAppConfig");
            tables.add("APFApplications");

            // A single IN query covers every requested instance, so the loop below reads from
            // memory instead of querying once per instance.
            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appInstanceSet.toArray(), QueryConstants.IN);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);

            if (!dataObject.isEmpty()) {
                appInstanceSet.stream().forEach((appInstanceId) -> {
                    try {
                        Row appRow = dataObject.getRow("APFApplications", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appInstanceId, QueryConstants.EQUAL));
                        // An id with no application row in the fetched data is skipped; this
                        // return only ends the current lambda call, not createProcess.
                        if (appRow == null) {
                            return;
                        }
                        String appName = (String)appRow.get("APP_NAME");

                        Set<MgmtFwProcess> processSet = MgmtFwProcess.getProcesses(managementId);
                        // Only the first process whose app name matches, in the set's iteration
                        // order, is recorded for this instance.
                        processSet.stream().filter((process) -> process.getAppName().equals(appName)).findFirst().ifPresent((process) -> {
                            setProcessData(process.getProcessId(), appInstanceId);
                        });
                    } catch (DataAccessException e) {
                        // The forEach lambda cannot throw the checked DataAccessException, so it
                        // is rethrown unchecked; the outer catch handles only the checked type, so
                        // this exception passes through it.
                        throw new RuntimeException(e);
                    }
                });
            }
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to get data.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }
}
