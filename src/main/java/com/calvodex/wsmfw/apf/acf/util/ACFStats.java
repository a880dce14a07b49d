/*
 * Cleans up after an executable action or event group. cleanQueue finds the ACTION_DATA_REFERENCE
 * values of the group's manager rows, deletes the retry-queue rows named by them in the given
 * space, and then deletes the group row. removeQueueEntries and cleanActionEntries are those two
 * delete steps and can also be called on their own.
 */
package com.calvodex.wsmfw.apf.acf.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ACFStats {
    private static final Logger LOGGER = Logger.getLogger(ACFStats.class.getName());
    public static void cleanQueue(Long actionRefID, boolean isEvent, String commonSpaceName ) throws Exception {
        JSONArray actionRefNames = new JSONArray();
        // The same flag also picks the table in cleanActionEntries, so the two methods must be
        // called with the same isEvent for a given id.
        String columnName = isEvent ? "EXECUTABLE_EVENT_GROUP_ID" : "EXECUTABLE_ACTION_GROUP_ID";
        Criteria queueCriteria = new Criteria(Column.getColumn("APFExecutableActionGroup", columnName), actionRefID, QueryConstants.EQUAL);
        // The join is always on EXECUTABLE_ACTION_GROUP_ID. An event id therefore only reaches
        // manager rows through the group row whose EXECUTABLE_EVENT_GROUP_ID matches.
        SelectQuery sq = DBUtil.getJoinQuery("APFExecutableActionGroup", "APFExecutableActionManager", "EXECUTABLE_ACTION_GROUP_ID", "EXECUTABLE_ACTION_GROUP_ID", Join.INNER_JOIN, queueCriteria);
        sq.addSelectColumn(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"));
        sq.addSelectColumn(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"));
        sq.addSelectColumn(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_GROUP_ID"));
        sq.addSelectColumn(Column.getColumn("APFExecutableActionGroup", "EXECUTABLE_ACTION_GROUP_ID"));


        DataObject queueDO = CommonUtil.getPersistence().get(sq);
        // With no manager table in the result there is nothing to delete from the queue, but the
        // group delete below still runs.
        if( queueDO.containsTable("APFExecutableActionManager")){
                Iterator<Row> actionManagerRows = queueDO.getRows("APFExecutableActionManager");
                while (actionManagerRows.hasNext()) {
                    Row actionManagerRow = actionManagerRows.next();
                    if (actionManagerRow.get("ACTION_DATA_REFERENCE") != null) {
                        actionRefNames.put((String) actionManagerRow.get("ACTION_DATA_REFERENCE"));
                    }
                }
                // Guards against sending an empty IN list: if every reference was null, no queue
                // delete is made.
                if(actionRefNames.length()>0) {
                    removeQueueEntries(JSONUtil.toArray(actionRefNames), commonSpaceName);
                }
        }else{
            LOGGER.log(Level.INFO,"No queue row found for the given actionRefID [{0}] isEvent : {1} at :: [{2}]", new Object[]{actionRefID,isEvent, System.currentTimeMillis()});
        }
        // Runs after the queue delete. If the query or the queue delete throws, the group row is
        // left in place.
        cleanActionEntries(actionRefID, isEvent);
    }

    public static void removeQueueEntries(Object[] queueRefNames, String commonSpaceName) throws Exception {
        // Deletes through the persistence of the named space, not through the
        // CommonUtil.getPersistence() used for the query in cleanQueue. All names are matched in
        // one IN criterion.
        DBHandler.getPersistence(commonSpaceName).delete(new Criteria(Column.getColumn("APFExecutableRetryActionQueue", "QUEUE_REF_NAME"), queueRefNames, QueryConstants.IN));
    }

    public static void cleanActionEntries(Long actionRefID, boolean isEvent) throws Exception {
        LOGGER.log(Level.INFO,"Action Cleanup triggered for [{0}] at :: [{1}]",new Object[]{actionRefID,System.currentTimeMillis()});
        // For an event id such as 42, this deletes from APFExecutableEventGroup where
        // EXECUTABLE_EVENT_GROUP_ID = 42.
        String tableName = isEvent ? "APFExecutableEventGroup" : "APFExecutableActionGroup";
        String columnName = isEvent ? "EXECUTABLE_EVENT_GROUP_ID" : "EXECUTABLE_ACTION_GROUP_ID";
        DBUtil.deleteRow(tableName, new Criteria(Column.getColumn(tableName, columnName), actionRefID, QueryConstants.EQUAL));
    }
}
