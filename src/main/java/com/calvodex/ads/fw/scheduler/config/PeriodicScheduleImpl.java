/*
 * A schedule that repeats at a fixed period. It supplies the Periodic config row to the base
 * class, built from a start date, an optional end date, a period with its unit, and the
 * execute-immediately flag. The period and the unit must both be set; otherwise getConfigRow
 * throws status 7427.
 */
package com.calvodex.ads.fw.scheduler.config;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Date;

public class PeriodicScheduleImpl extends BaseScheduleImpl {

	/**
	 * The start date defaults to the time this object was created, not the time the schedule is
	 * persisted.
	 */
	private Date startDate =  new Date();
	private Date endDate = null;
	private Long timePeriod = null;

	public PeriodicScheduleImpl(String scheduleName, String className) {
		this(scheduleName, className, "No description");
	}

	public PeriodicScheduleImpl(String scheduleName, String className, String description) {
		super(scheduleName, className, description);
	}

	@Override
	public Row getConfigRow() throws BaseStatusCode {
		/* Build the Periodic config row */
		if(this.validate()){
			Row row = new Row("Periodic");
			row.set("SCHEDULE_ID", this.scheduleRow.get("SCHEDULE_ID"));
			// If the start date has been set to null, START_DATE is simply left unset in the row.
			if(this.getStartDate() != null){
				
				row.set("START_DATE", DATEFORMAT.format(this.getStartDate()));
			}
			// A null end date is stored as null; a non-null one is formatted like the start date.
			row.set("END_DATE", (this.endDate == null) ? null : BaseScheduleImpl.DATEFORMAT.format(this.endDate));
			row.set("TIME_PERIOD", this.getTimePeriod());
			row.set("UNIT_OF_TIME", this.getUnitsOfTime().getCondnString());
			row.set("EXECUTE_IMMEDIATELY", this.isExecuteImediately());
			return row;
		}
		throw BaseStatusCode.getBaseStatusCode(7427);
	}

	/**
	 * Only the period and the unit are required. The start date, end date and execute-immediately
	 * flag all have usable defaults.
	 */
	private boolean validate(){
		if((this.getTimePeriod() == null) ||
		   (this.getUnitsOfTime() == null))
			return false;
		return true;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Long getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(Long timePeriod) {
		this.timePeriod = timePeriod;
	}

}
