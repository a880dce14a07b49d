/*
 * Three custom tasks, each bound to a fixed public schedule identifier.
 */
package com.calvodex.rmp.ad.datamigration;

enum ADCustomTask {
	deletedObjUpdater(10),
	disabledObjUpdater(11),
	updateLatestDN(12);
	
	public int scheduleId;
	private ADCustomTask(int scheduleId){
		this.scheduleId = scheduleId;
	}
}
