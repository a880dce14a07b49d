/*
 * After the scan task succeeds, this stops the product through the service wrapper, but only when
 * the SHUTDOWN_ACTION setting is on and tampered files are present. A failed task triggers
 * nothing.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

import com.adventnet.taskengine.TaskCompletionHandler;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class FileTamperDetectionTaskCompletionHandler implements TaskCompletionHandler {

    private Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public void onSuccess(TaskContext ctx) throws Exception {
        JSONObject fileTamperDetectionParamValues = FileTamperDetectionUtil.getFileTamperDetectionParamValue();
        if (fileTamperDetectionParamValues.optBoolean("SHUTDOWN_ACTION") && FileTamperDetectionUtil.isTamperedFilesPresent()) {
            if (HAHandler.isHAEnabled()) {
                // With high availability on, SHUTDOWN_FOS_SERVER is recorded as a product
                // parameter before the shutdown starts.
                CommonUtil.setProductParamValue("SHUTDOWN_FOS_SERVER", "true");
            }
            logger.log(Level.INFO, "FileTamperDetectionTaskCompletionHandler - Product Shutdown");
            // This property is set before WrapperManager.stop, so it is already in place when
            // shutdown begins. stop(1) ends the JVM with exit code 1.
            System.setProperty("skipSingleShutdown", "true");
            WrapperManager.stop(1);
        }
    }

    @Override
    public void onFailure(TaskContext ctx) throws Exception {
    }

}
