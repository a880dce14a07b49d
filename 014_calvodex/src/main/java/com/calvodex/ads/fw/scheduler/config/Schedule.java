/*
 * Contract for a schedule that builds its persistence data object, including its own config row
 * and any dependent rows, and registers it with the scheduler through createSchedule.
 */
package com.calvodex.ads.fw.scheduler.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.response.BaseStatusCode;

public interface Schedule {

	String getScheduleExecutor();
	
	Object getScheduleId();
		
	Row getConfigRow() throws BaseStatusCode;
	
	DataObject createSchedule() throws DataAccessException, BaseStatusCode;

	void addDependentDO(DataObject dobj);

	DataObject getDataObject() throws DataAccessException, BaseStatusCode;

}
