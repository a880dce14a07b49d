/*
 * Fixed-interval schedule. getConfigRow writes a Periodic row with the start and end dates, the
 * period, its unit and the base class's execute-immediately flag. It needs a time period and a
 * unit of time; otherwise it throws status 7427.
 */
package com.calvodex.ads.fw.scheduler.config;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.response.BaseStatusCode;

import java.util.Date;

public class PeriodicScheduleImpl extends BaseScheduleImpl {
	
	/**
	 * Defaults to the moment the object is created; setting null leaves START_DATE unset in the
	 * row.
	 */
	private Date startDate = new Date();
    private Date endDate = null;
    private Long timePeriod = null;
    
	public PeriodicScheduleImpl(String scheduleName, String className) {
		
		this(scheduleName, className, "No description");
	}
	/**
	 * @param scheduleName
	 * @param className
	 * @param description
	 */
	public PeriodicScheduleImpl(String scheduleName, String className,	String description) {
		
		super(scheduleName, className, description);
	}

	@Override
	public Row getConfigRow() throws BaseStatusCode {

		if (validate()) {
			
			Row row = new Row("Periodic");
	    	row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
	    	
	    	if (getStartDate() != null) {
	    		
	    		row.set("START_DATE", DATEFORMAT.format(getStartDate()));
			}
	    	
	    	row.set("END_DATE", endDate == null ? null : DATEFORMAT.format(endDate));
	    	// The period is counted in the unit written on the next line.
	    	row.set("TIME_PERIOD", getTimePeriod());
	    	row.set("UNIT_OF_TIME", getUnitsOfTime().getCondnString());
	    	row.set("EXECUTE_IMMEDIATELY", isExecuteImediately());
	    	
	    	return row;
		}
		
		throw BaseStatusCode.getBaseStatusCode(7427);
	}
	
	private boolean validate() {
		
		if(getTimePeriod() == null || getUnitsOfTime() == null) {
			
			return false;
		}
		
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
