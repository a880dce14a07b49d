/*
 * Runs one Quartz scheduler per SchedulerType as a managed service whose health shows whether they
 * are up. doStart builds a scheduler from each type's configuration file, starts it and records it
 * in schedulerMap. doStop and doClose walk that map to shut the schedulers down, so only
 * schedulers that start reached get stopped. Health turns GREEN once every scheduler has started,
 * and RED after a start failure, a stop, a close or a fail.
 */
package com.calvodex.adap.dataengine.xnode.scheduler;

import com.calvodex.adap.dataengine.commons.utils.DEService;
import com.calvodex.adap.dataengine.commons.utils.HealthState;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulerService extends DEService {

    private static final Logger LOGGER = LogManager.getLogger("XNode");

    /**
     * Maps each started scheduler type to its Quartz instance; filled in enum order during doStart
     * and read by doStop and doClose.
     */
    private HashMap<SchedulerType, Scheduler> schedulerMap;

    public SchedulerService() {
        schedulerMap = new HashMap<>();
    }

    @Override
    protected boolean doStart() throws Exception {
        boolean status = true;

        try {
            // A new map on each start drops references kept from an earlier run.
            schedulerMap = new HashMap<>();

            // STARTING ALL SCHEDULERS
            for (SchedulerType schedulerType : SchedulerType.values()) {
                // The absolute path of the type's confFile is given to StdSchedulerFactory as its
                // properties file.
                Scheduler scheduler = new StdSchedulerFactory(schedulerType.confFile().getAbsolutePath()).getScheduler();
                scheduler.start();
                schedulerMap.put(schedulerType, scheduler);
            }

            setHealth(HealthState.GREEN);
        } catch (Throwable e) {
            setHealth(HealthState.RED);
            status = false;
            LOGGER.error("EXCEPTION : Unable to start SchedulerService service : " + e.getMessage());
            // The error is logged and health set RED before it is rethrown; schedulers started
            // before the failure stay in the map.
            throw e;
        }

        return status;
    }

    protected boolean doStop() {
        String schedulerName = null;
        // A failed shutdown of one scheduler is logged and the loop goes on with the rest.
        for (Scheduler scheduler : schedulerMap.values()) {
            try {
                schedulerName = scheduler.getSchedulerName();
                scheduler.shutdown();
            } catch (SchedulerException e) {
                LOGGER.error("EXCEPTION : Unable to stop Scheduler - " + schedulerName + ", Err : " + e.getMessage());
                e.printStackTrace();
            }
        }

        setHealth(HealthState.RED);

        LOGGER.info("STOPPING " + SchedulerService.class.getSimpleName() + ", isStopped : true");
        return true;
    }

    @Override
    protected boolean doClose() {
        String schedulerName = null;
        for (Scheduler scheduler : schedulerMap.values()) {
            try {
                schedulerName = scheduler.getSchedulerName();
                // Only schedulers still running are shut down, so a close after a stop does not
                // shut them down again.
                if (!scheduler.isShutdown()) {
                    scheduler.shutdown();
                }
            } catch (SchedulerException e) {
                LOGGER.error("EXCEPTION : Unable to close Scheduler - " + schedulerName + ", Err : " + e.getMessage());
                e.printStackTrace();
            }
        }

        setHealth(HealthState.RED);

        LOGGER.info("CLOSING " + SchedulerService.class.getSimpleName() + ", isClosed : true");
        return true;
    }

    @Override
    protected boolean doFail() {
        setHealth(HealthState.RED);

        return true;
    }

}
