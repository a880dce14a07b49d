/*
 * Refreshes the stored status of one backup repository when a one-time system parameter asks for
 * it. updateRepositoryStatus checks ADAP integration and the UPDATE_BACKUP_ES_REPOSITORY flag,
 * then calls the no-argument updateRepository. That method finds the repository named
 * "RMP-NODE1-1" and passes its id to updateRepository(Long). updateRepository(Long) loads the
 * repository details, validates access with its path and credentials, and, only on success, writes
 * status, capacity, free space and backup size into RMPStorageRepository. Both overloads catch and
 * log their exceptions rather than rethrowing.
 */
package com.calvodex.rmp.patch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import org.json.JSONObject;

public class AddonDataMigrationUtil {
    public static void updateRepositoryStatus() {
        if (GeneralUtil.isRMPIntegratedToADAP()){
            String RESET_BACKUP_IDS = GeneralUtil.getSystemParamsValue("UPDATE_BACKUP_ES_REPOSITORY");
            // Only a value that parses as true, ignoring case, triggers the refresh; any other
            // text leaves the flag in place.
            if (RESET_BACKUP_IDS != null && Boolean.parseBoolean(RESET_BACKUP_IDS)) {
                updateRepository();
                // The flag is removed even when the refresh failed, because both updateRepository
                // overloads swallow their exceptions, so the refresh is attempted once.
                GeneralUtil.deleteSystemParamsValue("UPDATE_BACKUP_ES_REPOSITORY");
            }
        }
    }

    public static void updateRepository(Long repositoryId) {
        LogWriter.general.info("API called: Starter.updateRepository("+repositoryId+")");
        try {
            JSONObject repoDetails = VMRepositoryServer.getBackupRepository(repositoryId);
            // Path, user name, password and local flag all come from the "selectedValue" object; a
            // missing key throws a JSONException that the catch below logs.
            org.json.JSONObject isSuccess = VMRepositoryServer.validateBackupRepository(repoDetails.getJSONObject("selectedValue").get("REPOSITORY_PATH").toString(), repoDetails.getJSONObject("selectedValue").get("REPOSITORY_USERNAME").toString(), repoDetails.getJSONObject("selectedValue").get("REPOSITORY_PASSWORD").toString(), Boolean.parseBoolean(repoDetails.getJSONObject("selectedValue").get("IS_LOCAL").toString()));
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPStorageRepository");
            Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, 0);
            updateQuery.setCriteria(criteria);
            // Any retVal other than "Success" leaves the row unchanged; no failure status is
            // recorded.
            if (isSuccess.get("retVal").toString().equals("Success")) {
                // Free space and capacity are stored as formatted size strings, while the backup
                // size below is stored as the raw long.
                String freeSpace = GeneralUtil.formatSize(Long.valueOf(Long.parseLong(isSuccess.get("freespaceBytes").toString())));
                String capacity = GeneralUtil.formatSize(Long.valueOf(Long.parseLong(isSuccess.get("capacityBytes").toString())));
                Long backupSize = Long.parseLong(isSuccess.get("backupSize").toString());
                updateQuery.setUpdateColumn("REPOSITORY_STATUS", "rmp.admin.repo.connected");
                updateQuery.setUpdateColumn("REPOSITORY_CAPACITY",capacity);
                updateQuery.setUpdateColumn("REPOSITORY_FREE_SPACE", freeSpace);
                updateQuery.setUpdateColumn("BACKUP_SIZE", backupSize);
                CommonUtil.getPersistence(new boolean[0]).update(updateQuery);
            }
        }catch (Exception e) {
            LogWriter.general.severe("Exception Stack Trace : "+ LogWriter.getStackTrace(e));
        }
    }

    public static void updateRepository() {
        try{
        SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria cInstance = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), "RMP-NODE1-1", 0);
        query.setCriteria(cInstance);

            DataObject dataObj = DataAccess.get(query);
            if (!dataObj.isEmpty()) {
                // If several rows share the name, only the first row returned is refreshed.
                Row row = dataObj.getFirstRow("RMPStorageRepository");
                Long repoID = (Long) row.get("REPOSITORY_ID");
                updateRepository(repoID);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
