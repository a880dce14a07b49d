/*
 * Reads and writes rows of the ADSAISession table through the persistence framework and maps them
 * to Session objects. Callers build a Criteria and pass it to getSingleSession or getSessionList;
 * both fetch through fetchSessionDataObject, which selects a fixed column set, and convert each
 * row with mapRowToSession. createSession inserts a new ACTIVE row and maps the row the framework
 * returns. getStorageTypeForSession reads the STORAGE_TYPE ordinal back into a StorageType for
 * SessionManager. Data-access failures are rethrown through AIErrorCode.get with a session status
 * code.
 */
package com.calvodex.aiagent.common.session.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AISessionStatusCodes;
import com.calvodex.aiagent.common.session.constants.SessionStatus;
import com.calvodex.aiagent.common.session.constants.StorageType;
import com.calvodex.aiagent.common.session.data.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SessionDAO {

    public static Session createSession(long featureId, String sessionName) throws AIAgentException {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            Row row = new Row("ADSAISession");
            row.set("FEATURE_ID", featureId);
            row.set("SESSION_NAME", sessionName);
            // New sessions start ACTIVE, stored by enum name, which is the value the STATUS filter
            // in BaseSessionImpl compares against.
            row.set("STATUS", SessionStatus.ACTIVE.name());

            // The two clock reads are separate, so CREATED_AT and UPDATED_AT may differ by a
            // millisecond.
            row.set("CREATED_AT", System.currentTimeMillis());
            row.set("UPDATED_AT", System.currentTimeMillis());

            dataObject.addRow(row);
            DataObject resultDO = persistence.add(dataObject);

            // SESSION_ID is not set above, so mapRowToSession reads it from the row that
            // persistence.add returns.
            Row resultRow = resultDO.getFirstRow("ADSAISession");

            return mapRowToSession(resultRow);
        } catch (DataAccessException e) {
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_CREATE_FAILURE, e);
        }
    }

    public static Session getSingleSession(Criteria criteria) throws AIAgentException {
        try {
            DataObject dataObject = fetchSessionDataObject(criteria);
            // No match gives null rather than an exception, so callers must check for it.
            if (dataObject.isEmpty()) {
                return null;
            }
            // Only the first row is used, and no sort order is set on the query.
            Row row = dataObject.getFirstRow("ADSAISession");
            return mapRowToSession(row);
        } catch (DataAccessException e) {
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_FETCH_FAILURE, e);
        }
    }

    public static List<Session> getSessionList(Criteria criteria) throws AIAgentException {
        List<Session> sessionList = new ArrayList<>();
        try {
            DataObject dataObject = fetchSessionDataObject(criteria);

            // No match leaves the list empty rather than null.
            Iterator<Row> iterator = dataObject.getRows("ADSAISession");
            while (iterator.hasNext()) {
                sessionList.add(mapRowToSession(iterator.next()));
            }
        } catch (DataAccessException e) {
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_FETCH_FAILURE, e);
        }
        return sessionList;
    }

    private static DataObject fetchSessionDataObject(Criteria criteria) throws AIAgentException {
        try {
            // Every column that mapRowToSession reads must be selected here. STORAGE_TYPE is not,
            // which is why getStorageTypeForSession runs its own query.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAISession"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAISession", "SESSION_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAISession", "SESSION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAISession", "FEATURE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAISession", "CREATED_AT"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAISession", "UPDATED_AT"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAISession", "STATUS"));

            selectQuery.setCriteria(criteria);
            return DataAccess.get(selectQuery);
        } catch (DataAccessException e) {
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_FETCH_FAILURE, e);
        }
    }

    private static Session mapRowToSession(Row row) {
        // Argument order must match the Session constructor: id, name, feature id, status string,
        // created, updated.
        return new Session(row.getLong("SESSION_ID"),
                row.getString("SESSION_NAME"),
                row.getLong("FEATURE_ID"),
                row.getString("STATUS"),
                row.getLong("CREATED_AT"),
        row.getLong("UPDATED_AT"));
    }

    public static StorageType getStorageTypeForSession(long sessionId) throws AIAgentException {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAISession"));
            selectQuery.addSelectColumn(new Column("ADSAISession", "SESSION_ID"));
            selectQuery.addSelectColumn(new Column("ADSAISession", "STORAGE_TYPE"));

            selectQuery.setCriteria(new Criteria(new Column("ADSAISession", "SESSION_ID"), sessionId, QueryConstants.EQUAL));

            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject.isEmpty()) {
                // This is thrown inside the try, so the catch (Exception) below passes it to
                // AIErrorCode.get with SESSION_FETCH_FAILURE.
                throw AIErrorCode.get(AISessionStatusCodes.INVALID_SESSION_ID);
            }
            Row sessionRow = dataObject.getFirstRow("ADSAISession");
            // STORAGE_TYPE holds the ordinal of StorageType
            Integer storageTypeOrdinal = sessionRow.getInt("STORAGE_TYPE");
            // A stored 0 maps to DB and 1 to FILE. An out-of-range value throws
            // ArrayIndexOutOfBoundsException and a null fails on unboxing; the catch below handles
            // both.
            return StorageType.values()[storageTypeOrdinal];

        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_FETCH_FAILURE, e);
        }
    }


    /**
     * Private constructor; the class has only static members.
     */
    private SessionDAO(){

    }
}
