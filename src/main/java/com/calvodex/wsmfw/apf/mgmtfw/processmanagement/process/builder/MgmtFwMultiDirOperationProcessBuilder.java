/*
 * For each requested app instance, finds its process and builds a map from the primary app config
 * ids of that instance's selected users to those configs' application names; the map becomes the
 * record's payload. Two fetches run up front: a joined query of the selected users with their
 * primary config and its application, and a plain fetch of config and application rows for the
 * requested instance ids. The loop then works in memory. It resolves the instance's app name,
 * gathers the distinct primary config ids of users whose instance id equals it, maps each id to an
 * app name, and stores the map with the first matching process.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.MgmtFwProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MgmtFwMultiDirOperationProcessBuilder extends MgmtFwProcessBuilder {

    @Override
    public void createProcess(Long taskId, String managementId, MgmtFwTaskRequest taskRequest) {
        Set<Long> appInstanceSet = taskRequest.getAppInstanceSet();

        try {
            // Joins each user to its primary app config (PRIMARY_APP_CONFIG_ID = APP_CONFIG_ID)
            // and that config to its application by APP_ID. Both are inner joins, so a user
            // without a primary config, or whose config has no application row, yields no rows.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
            query.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            query.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));

            // The selected user ids form the IN criteria; the same user objects are scanned again
            // for each instance below.
            Long[] userIds = taskRequest.getSelectedObjects().getUserObjects().stream().map((userObject) -> userObject.getUserId()).toArray(Long[]::new);
            query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds, QueryConstants.IN));

            query.addJoin(new Join("AaaUser", "APFAppConfig", new String[]{"PRIMARY_APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            DataObject userAppConfigDataObject = CommonUtil.getPersistenceLite().get(query);

            List<String> tables = new ArrayList<>();
            tables.add("APFAppConfig");
            tables.add("APFApplications");

            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appInstanceSet.toArray(), QueryConstants.IN);
            DataObject appConfigDataObject = CommonUtil.getPersistenceLite().get(tables, criteria);

            // Only the user query result is checked; if it has rows but an instance is absent from
            // the app config result, that instance is skipped inside the loop.
            if (!userAppConfigDataObject.isEmpty()) {
                appInstanceSet.stream().forEach((appInstanceId) -> {
                    try {
                        // Looks up the instance's application in the second data object; instances
                        // not found there are skipped.
                        Row appRow = appConfigDataObject.getRow("APFApplications", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appInstanceId, QueryConstants.EQUAL));
                        if (appRow == null) {
                            return;
                        }
                        String appName = (String)appRow.get("APP_NAME");

                        // Created fresh for each instance, so one instance's map never holds
                        // another instance's configs.
                        HashMap<Long, String> dynamicSubProcessAppConfigMap = new HashMap<>();
                        // A set, so users sharing a primary config add it once; for example, three
                        // users on one instance with primary configs 5, 5 and 8 give {5, 8}.
                        HashSet<Long> primaryAppConfigSet = new HashSet<>();

                        taskRequest.getSelectedObjects().getUserObjects().stream().forEach((userObject) -> {
                            if (userObject.getAppInstanceId().equals(appInstanceId)) {
                                try {
                                    // The user row comes from the joined result, so users dropped
                                    // by the inner joins are skipped here.
                                    Row userRow = userAppConfigDataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userObject.getUserId() , QueryConstants.EQUAL));
                                    if (userRow == null) {
                                        return;
                                    }
                                    Long primaryAppConfigId = (Long)userRow.get("PRIMARY_APP_CONFIG_ID");
                                    primaryAppConfigSet.add(primaryAppConfigId);
                                } catch (DataAccessException e) {
                                    throw new MgmtFwException.DBError("Failed to get data for primary app config id", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
                                }
                            }
                        });

                        primaryAppConfigSet.forEach(primaryAppConfigId -> {
                            try {
                                // Reads the app name from the joined user data, because a primary
                                // config need not be among the requested instances loaded by the
                                // second query.
                                Row primaryAppConfigRow = userAppConfigDataObject.getRow("APFApplications", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), primaryAppConfigId, QueryConstants.EQUAL));
                                String primaryAppName = (String)primaryAppConfigRow.get("APP_NAME");
                                dynamicSubProcessAppConfigMap.put(primaryAppConfigId, primaryAppName);
                            } catch (DataAccessException e) {
                                throw new MgmtFwException.DBError("Failed to get data for ApfApplications table", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
                            }
                        });

                        Set<MgmtFwProcess> processSet = MgmtFwProcess.getProcesses(managementId);
                        processSet.stream().filter((process) -> process.getAppName().equals(appName)).findFirst().ifPresent((process) -> {
                            // If a process matches, an instance whose users contributed no primary
                            // configs still gets a record, with an empty map as payload.
                            setProcessData(process.getProcessId(), appInstanceId, dynamicSubProcessAppConfigMap);
                        });
                    } catch (DataAccessException e) {
                        throw new MgmtFwException.DBError("Failed to get data.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
                    }
                });
            }
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to get data.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }
}
