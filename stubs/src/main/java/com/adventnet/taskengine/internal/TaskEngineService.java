// Stand-in for the host framework's task engine service (com.adventnet.taskengine.internal.
// TaskEngineService): the Service, listed in conf/services.xml, that starts the "Scheduler" bean
// with the tasks of conf/services.xml and stops it. Its timer has the RefreshController re-read
// those tasks every 10 minutes (through a task of its own, so callers may schedule the
// refreshController and updateController on a timer of theirs). A node started with the system
// property ignore.scheduler=true does not run tasks.
package com.adventnet.taskengine.internal;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskEngineService implements Service {

    private static final Logger LOGGER = Logger.getLogger(TaskEngineService.class.getName());

    /**
     * Timer task that writes the number of schedules and whether the scheduler runs into the log
     * at FINE level, so a stalled task engine shows in the logs.
     */
    public static TimerTask updateController = new TimerTask() {
        @Override
        public void run() {
            Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
            LOGGER.log(Level.FINE, "Task engine: started=" + scheduler.isStarted() + ", schedules=" + scheduler.getScheduleNames());
        }
    };

    private Timer timer;
    private RefreshController refreshController;

    @Override
    public void create(DataObject serviceConfig) {
    }

    @Override
    public synchronized void start() {
        if (Boolean.getBoolean("ignore.scheduler")) {
            LOGGER.log(Level.INFO, "ignore.scheduler is set: the task engine is not started on this node");
            return;
        }
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
        scheduler.start(Integer.getInteger("taskengine.pool.size", 5));
        refreshController = new RefreshController(scheduler);
        refreshController.refresh();
        timer = new Timer("TaskEngineTimer", true);
        final RefreshController refresher = refreshController;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                refresher.refresh();
            }
        }, 600000L, 600000L);
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ((Scheduler) BeanUtil.lookup("Scheduler")).stop();
    }

    @Override
    public void destroy() {
    }
}
