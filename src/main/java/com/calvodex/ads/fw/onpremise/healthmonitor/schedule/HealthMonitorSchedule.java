package com.calvodex.ads.fw.onpremise.healthmonitor.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.onpremise.healthmonitor.datastore.HealthDataStore;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is a scheduled task used for health monitor purpose
 * The schedule refreshes the cached health data of all integrated products
 */

public class HealthMonitorSchedule implements Task {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try{
        
            // Null forces a full reload: the cache is cleared and rebuilt from the current
            // integrated product list.
            HealthDataStore.getInstance().repopulateProductHealthData(null);
            
        }catch(Exception ex){
            // Errors are logged instead of rethrown as TaskExecutionException, so one failed run
            // does not fail the task.
            LOGGER.log(Level.SEVERE,"Exception occured in HealthMonitor Schedule:",ex);
        }   
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        
    }

    

}
