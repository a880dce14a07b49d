/*
 * Task-engine job that triggers license alarm evaluation under a licensing condition.
 */
package com.calvodex.ads.server.alarm;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.alarm.LicenseAlarm;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.server.license.AD360LicenseAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseAlarmTask implements Task {
	Logger out = Logger.getLogger("ADSLogger");

	 public void stopTask() throws TaskExecutionException {
	 } 

	 public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		 out.log(Level.INFO,"Inside License Expiry Task");
		 try{
			 boolean executeTask = true;
			 // Evaluation runs only for an enterprise license, or for the parent product when no
			 // product is licensed. Any exception from these checks or the evaluation is logged at
			 // INFO and swallowed, so executeTask does not throw.
			 executeTask = AD360LicenseAPI.isEnterprise() || (CommonUtil.isParentProduct() && !LicenseHandler.isAnyProductLicensed());
			 if( executeTask ) {
					 LicenseAlarm.evaluateTask();
			 }
		 }catch(Exception e) {
			 out.log(Level.INFO,  " ",e);
		 }
	 }
}
