// Stand-in for the host framework's scheduler facade (com.adventnet.taskengine.internal.SchedulerBean):
// enables (ADMIN_STATUS 3) or disables (4) a scheduled task named by schedule and task name.
package com.adventnet.taskengine.internal;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;

public class SchedulerBean {

    public void setScheduledTaskAdminStatus(String scheduleName, String taskName, int adminStatus) throws Exception {
        Long scheduleId = PersistenceUtil.getIDByNameForSchedule(scheduleName);
        if (scheduleId == null) {
            throw new IllegalArgumentException("No schedule named " + scheduleName);
        }
        ((Scheduler) BeanUtil.lookup("Scheduler")).setScheduledTaskAdminStatus(scheduleId,
                PersistenceUtil.getIDByNameForTask(taskName), adminStatus);
    }
}
