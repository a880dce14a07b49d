// Stand-in for the host framework's schedule refresher (com.adventnet.taskengine.internal.
// RefreshController): a timer task of TaskEngineService that brings the Scheduler in line with the
// <task> entries of conf/services.xml - new tasks are scheduled, changed ones rescheduled - and
// queues the stored task instances (Task_Input rows) that are due soon.
package com.adventnet.taskengine.internal;

import com.adventnet.mfw.ServerConf;
import com.adventnet.taskengine.Scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RefreshController extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(RefreshController.class.getName());

    private final Scheduler scheduler;
    /** The conf entry each task was last scheduled from, by task name. */
    private final Map<String, String> scheduledFrom = new HashMap<>();

    public RefreshController(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        refresh();
    }

    public synchronized void refresh() {
        try {
            for (ServerConf.Entry task : ServerConf.getTasks()) {
                String name = task.get("name");
                String className = task.get("class");
                if (name == null || className == null) {
                    LOGGER.log(Level.WARNING, "Task entry without name or class in conf/services.xml: " + task.attributes);
                    continue;
                }
                String signature = task.attributes + "" + task.inputs;
                if (signature.equals(scheduledFrom.get(name))) {
                    continue;
                }
                long delay = task.get("delay") == null ? 0 : Long.parseLong(task.get("delay"));
                long period = task.get("period") == null ? 0 : Long.parseLong(task.get("period"));
                scheduler.addSchedule(name, name, className, delay, period, task.get("time"), task.inputs);
                scheduledFrom.put(name, signature);
                LOGGER.log(Level.INFO, "Scheduled task " + name + " (" + className + ")");
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Cannot refresh the scheduled tasks", e);
        }
        try {
            scheduler.refreshStoredSchedules();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the stored schedules", e);
        }
    }
}
