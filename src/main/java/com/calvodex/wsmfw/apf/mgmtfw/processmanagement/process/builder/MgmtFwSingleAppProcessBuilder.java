/*
 * Resolves the request's single source app instance to the process of the given management
 * operation that belongs to its application, and records that pair with no payload. For the
 * ADD_REMOVE_GROUPS_FROM_USERS operation, the request's source id is replaced before the lookup by
 * the universal directory app config id from APFApplicationUtil.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.MgmtFwProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class MgmtFwSingleAppProcessBuilder extends MgmtFwProcessBuilder {

    @Override
    public void createProcess(Long taskId,String managementId,MgmtFwTaskRequest taskRequest) {
        Long appInstanceId = taskRequest.getSourceConfigId();

        try {
            List<String> tables = new ArrayList<>();
            tables.add("APFAppConfig");
            tables.add("APFApplications");

            // Objects.equals accepts a null managementId, in which case the substitution is simply
            // skipped.
            if (Objects.equals(managementId, "ADD_REMOVE_GROUPS_FROM_USERS")) {
                appInstanceId = APFApplicationUtil.getUniversalDirectoryAppConfigId();
            }

            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appInstanceId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);

            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("APFApplications");
                String appName = (String)row.get("APP_NAME");

                Set<MgmtFwProcess> processSet = MgmtFwProcess.getProcesses(managementId);
                // The lambda needs an effectively final variable, and appInstanceId may have been
                // reassigned above, so it is copied here.
                Long finalAppInstanceId = appInstanceId;
                processSet.stream().filter((process) -> process.getAppName().equals(appName)).findFirst().ifPresent((process) -> {
                    setProcessData(process.getProcessId(), finalAppInstanceId);
                });
            }
        } catch (Exception e) {
            // The catch covers every Exception, not only data-access ones, so runtime failures
            // during the lookup or the matching are also reported as this DBError.
            throw new MgmtFwException.DBError("Failed to get data from database.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }
}
