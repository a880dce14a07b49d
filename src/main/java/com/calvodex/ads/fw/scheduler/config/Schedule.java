/*
 * The contract a schedule implements: it names its executor class and its id, supplies a
 * type-specific config row, and builds and registers its full DataObject, optionally joined with
 * extra dependent rows.
 */
package com.calvodex.ads.fw.scheduler.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

public interface Schedule {

	public String getScheduleExecutor();

	public Object getScheduleId();

	public Row getConfigRow() throws BaseStatusCode;

	public DataObject createSchedule() throws DataAccessException,
	                                   BaseStatusCode;

	public DataObject getDataObject() throws DataAccessException, BaseStatusCode;

	public void addDependentDO(DataObject dobj);
}
