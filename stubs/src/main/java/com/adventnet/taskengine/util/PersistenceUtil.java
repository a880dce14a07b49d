// Stand-in for the host framework's task engine lookups (com.adventnet.taskengine.util.PersistenceUtil):
// schedule and task ids by name from the Schedule and TaskEngine_Task tables, a schedule with its
// rows, and the thread pools of the task engine (named groups; all of them run on the Scheduler's pool).
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;

import java.util.ArrayList;
import java.util.List;

public class PersistenceUtil {

    private static final List<String> POOLS = new ArrayList<>(List.of("default"));

    /** SCHEDULE_ID of the named schedule (stored, or one of conf/services.xml's tasks); null when none. */
    public static Long getIDByNameForSchedule(String scheduleName) throws Exception {
        DataObject schedules = DataAccess.get("Schedule",
                new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        if (!schedules.isEmpty()) {
            return (Long) schedules.getFirstValue("Schedule", "SCHEDULE_ID");
        }
        return ((Scheduler) BeanUtil.lookup("Scheduler")).getScheduleID(scheduleName);
    }

    /** TASK_ID of the named task of TaskEngine_Task; null when none. */
    public static Long getIDByNameForTask(String taskName) throws Exception {
        DataObject tasks = DataAccess.get("TaskEngine_Task",
                new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
        return tasks.isEmpty() ? null : (Long) tasks.getFirstValue("TaskEngine_Task", "TASK_ID");
    }

    /**
     * The schedule's Schedule row with its Periodic or Calendar row and, with withTasks, its
     * Scheduled_Task and Task_Input rows.
     */
    public static DataObject getSchedule(Long scheduleId, boolean withTasks) throws Exception {
        List<String> tables = new ArrayList<>(List.of("Schedule", "Periodic", "Calendar"));
        if (withTasks) {
            tables.add("Scheduled_Task");
            tables.add("Task_Input");
        }
        DataObject schedule = DataAccess.constructDataObject();
        for (String table : tables) {
            schedule.merge(DataAccess.get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)));
        }
        return schedule;
    }

    /** Id of a named thread pool (POOL_ID of Task_Input); a new name gets the next id. */
    public static synchronized Long getPoolID(String poolName) {
        int index = POOLS.indexOf(poolName);
        if (index < 0) {
            POOLS.add(poolName);
            index = POOLS.size() - 1;
        }
        return (long) index + 1;
    }

    public static synchronized String getPoolName(Long poolId) {
        if (poolId == null || poolId < 1 || poolId > POOLS.size()) {
            throw new IllegalArgumentException("No thread pool " + poolId);
        }
        return POOLS.get((int) (poolId - 1));
    }
}
