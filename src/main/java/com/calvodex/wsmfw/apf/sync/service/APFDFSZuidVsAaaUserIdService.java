/*
 * Keeps a mapping from ZUID to AaaUser USER_ID in a storage object named by the given key, stored
 * as one "zuid,userId" line per entry. Reads parse that object, and when it holds fewer entries
 * than the AaaUser table count, they rebuild the map from the table and write it back. Writes
 * either merge the incoming entries into the current map or replace the map with them. Each write
 * then prints the full resulting map while holding an APFLockUtil lock under the same name.
 * Deletion reads the map, drops the given keys and writes it back in replace mode.
 */
package com.calvodex.wsmfw.apf.sync.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.lock.APFLockUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFDFSZuidVsAaaUserIdService {

    private static final Logger LOGGER = Logger.getLogger(APFDFSZuidVsAaaUserIdService.class.getName());

    private static final String DELIMITER = ",";


    /**
     * Each line is split on commas, so "42,1001" gives key 42L and value "1001". A line with no
     * comma or a non-numeric key raises an exception, which is wrapped in an APFException.
     */
    public static Map<Long, String> getZuidVsAaaUserIdMap(String zuidVsAaaUserFileLockName) throws Exception {
        Map<Long, String> zuidVsAaaUserIdMap = new HashMap<>();
        if (APFDataStorageUtil.hasObject(zuidVsAaaUserFileLockName)) {
            InputStream inputStream = APFDataStorageUtil.readInputStream(zuidVsAaaUserFileLockName, true);
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));) {
                String zuidVsAaaUserIdLine;
                while ((zuidVsAaaUserIdLine = bufferedReader.readLine()) != null) {
                    String[] zuidVsAaaUserIdLineSplit = zuidVsAaaUserIdLine.split(DELIMITER);
                    zuidVsAaaUserIdMap.put(Long.valueOf(zuidVsAaaUserIdLineSplit[0]), zuidVsAaaUserIdLineSplit[1]);
                }
            } catch (Exception e) {
                throw new APFException("Exception while zuidVsAaaUser map", e);
            }
        }

        // The stored copy counts as stale when it has fewer entries than the table count, for
        // example 3 lines against 5 rows, and it is then reloaded and rewritten. An equal or
        // larger copy is returned as read.
        if (zuidVsAaaUserIdMap.size() < getTotalUserCount()) {
            zuidVsAaaUserIdMap = fetchZuidVsUserIdFromUserTable();

            // An empty table result is returned but not written, so the stored object keeps its
            // contents.
            if (!zuidVsAaaUserIdMap.isEmpty()) {
                addZuidVsAaaUserMapToDFS(zuidVsAaaUserFileLockName, zuidVsAaaUserIdMap, true);
            }
        }

        return zuidVsAaaUserIdMap;
    }

    /**
     * Query failures are only logged, so callers get an empty or partial map instead of an
     * exception. When two rows share a ZUID, the later row replaces the earlier one.
     */
    private static Map<Long, String> fetchZuidVsUserIdFromUserTable() {
        HashMap<Long, String> zuidVsUserIdMap = new HashMap<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "ZUID"));
            selectQuery.setDistinct(true);
            DataObject aaaUserDO = CommonUtil.getPersistence().get(selectQuery);
            if (aaaUserDO.containsTable("AaaUser")) {
                Iterator<Row> userItr = aaaUserDO.getRows("AaaUser");
                while (userItr.hasNext()) {
                    Row aaaUserRow = userItr.next();
                    zuidVsUserIdMap.put((Long) aaaUserRow.get("ZUID"), String.valueOf(aaaUserRow.getLong("USER_ID")));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "unable to get AaaUserVsZuid Map " + e);
        }
        return zuidVsUserIdMap;
    }

    /**
     * Counts the same distinct USER_ID and ZUID columns that the fetch reads, so the number can be
     * compared with the map size.
     */
    private static int getTotalUserCount() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "ZUID"));
        selectQuery.setDistinct(true);
        return DBUtil.getUnmodifiedQueryCount(selectQuery);
    }

    /**
     * Goes through the merge path, so adding one entry also reads the whole map and may refresh it
     * from the table.
     */
    public static void addZuidVsAaaUserId(String zuidVsAaaUserFileLockName, Long zuid, String aaaUserId) throws Exception {
        Map<Long, String> zuidVsAaaUserIdMap = new HashMap<>();
        zuidVsAaaUserIdMap.put(zuid, aaaUserId);
        addZuidVsAaaUserMapToDFS(zuidVsAaaUserFileLockName, zuidVsAaaUserIdMap);
    }

    /**
     * ZUIDs that are not in the map are ignored. Replace mode is needed here, because a merge
     * would load the removed entries back from storage.
     */
    public static void deleteZuidsMapToDFS(String zuidVsAaaUserFileLockName, ArrayList<Long> deletedZuids) throws Exception {
        Map<Long, String> existingZuidVsAaaUserIdMap = getZuidVsAaaUserIdMap(zuidVsAaaUserFileLockName);
        for (Long deletedZuid : deletedZuids) {
            existingZuidVsAaaUserIdMap.remove(deletedZuid);
        }
        addZuidVsAaaUserMapToDFS(zuidVsAaaUserFileLockName, existingZuidVsAaaUserIdMap, true);
    }

    public static void addZuidVsAaaUserMapToDFS(String zuidVsAaaUserFileLockName, Map<Long, String> zuidVsAaaUserMap) throws Exception {
        addZuidVsAaaUserMapToDFS(zuidVsAaaUserFileLockName, zuidVsAaaUserMap, false);
    }

    /**
     * Without clearAndUpdate, the current map is loaded first and incoming values override equal
     * ZUIDs. With it, only the given entries are written. The merge runs before the lock is taken,
     * and only the write runs inside it.
     */
    public static void addZuidVsAaaUserMapToDFS(String zuidVsAaaUserFileLockName, Map<Long, String> zuidVsAaaUserMap, boolean clearAndUpdate) throws Exception {
        Map<Long, String> existingZuidVsAaaUserIdMap;
        if (!clearAndUpdate) {
            existingZuidVsAaaUserIdMap = getZuidVsAaaUserIdMap(zuidVsAaaUserFileLockName);
        } else {
            existingZuidVsAaaUserIdMap = new HashMap<>();
        }
        existingZuidVsAaaUserIdMap.putAll(zuidVsAaaUserMap);
        APFLockUtil.synchronize(zuidVsAaaUserFileLockName, () -> {
            insertZuidVsAaaUserMapToDFS(zuidVsAaaUserFileLockName, existingZuidVsAaaUserIdMap);
        });
    }

    /**
     * A null stream means storage gave no writer, so nothing is written. Lines follow HashMap
     * iteration order, and closing the PrintWriter closes the stream.
     */
    public static void insertZuidVsAaaUserMapToDFS(String zuidVsAaaUserFileLockName, Map<Long, String> zuidVsAaaUserMap) throws APFException {
        OutputStream outputStream = APFDataStorageUtil.getOutputStream(zuidVsAaaUserFileLockName);
        if (outputStream == null) {
            throw new APFException("Cannot write ZuidVsAaaUserUserId to DFS");
        }
        try (PrintWriter printWriter = new PrintWriter(outputStream)) {
            zuidVsAaaUserMap.forEach((Zuid, aaaUserId) -> {
                printWriter.println(Zuid + DELIMITER + aaaUserId);
            });
        }
    }
}
