// Stand-in for the host framework's run queue of a thread pool
// (com.adventnet.taskengine.internal.TimeMap): task instances (Task_Input INSTANCE_ID) due soon,
// with their run times; adding one hands it to the Scheduler, which runs it at that time.
package com.adventnet.taskengine.internal;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.taskengine.Scheduler;

import java.util.HashMap;
import java.util.Map;

public class TimeMap {

    private static final Map<String, TimeMap> POOLS = new HashMap<>();

    private final String poolName;

    private TimeMap(String poolName) {
        this.poolName = poolName;
    }

    public static synchronized TimeMap getInstance(String poolName) {
        return POOLS.computeIfAbsent(poolName, TimeMap::new);
    }

    public void addToTimeMap(Long instanceId, long scheduleTime) {
        ((Scheduler) BeanUtil.lookup("Scheduler")).scheduleInstance(instanceId, scheduleTime);
    }

    public String getPoolName() {
        return poolName;
    }
}
