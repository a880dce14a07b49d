/*
 * Restarts the product after an automatic patch when AutoPatchHandler reports that a restart is
 * required, and otherwise does nothing.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.admin.AutoPatchHandler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.onpremise.wrapper.WrapperHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchUpdaterRestartTask implements Task {

    private Logger logger = Logger.getLogger("ADSLogger");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        logger.log(Level.INFO, "Executing PatchUpdaterRestart Task......");

        if (AutoPatchHandler.isRestartRequired()) {
            try {
                // Both skip flags, the JVM property and the stored product parameter, are set
                // before the restart is requested. A failure anywhere in this block is logged, and
                // the product keeps running.
                System.setProperty("skipDownTimeAlarm", "true");
                CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "SKIP_SERVER_UP_ALARM", "true");
                logger.log(Level.INFO, "Restarting product to apply the fixes");
                WrapperHandler.restartAndReturn();

            } catch (Exception e) {
                logger.log(Level.INFO, "Error occurred while Executing PatchUpdaterRestart Task : " + e);
                e.printStackTrace();
            }
        }
    }

    public void stopTask() throws TaskExecutionException {
    }
}
