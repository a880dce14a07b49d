/*
 * Holds the descriptive and timing state of one job in mutable fields, with plain setters and
 * getters. A new job reads its start and end times from the current clock and starts with status
 * SCHEDULED. The module, event name and event id come from the constructor, and all other values
 * come through setters. registerJob passes the instance to JobsManager.addJob, so the fields set
 * before that call are what the manager receives.
 */
package com.calvodex.ads.fw.common.jobs;

import com.calvodex.ads.fw.common.util.TimeUtil;

public class Job {
	protected Long startTime = null;
	protected Long endTime = null;
	protected String module = null;
	protected String appName = null;
	protected String eventName = null;
	protected String linkTo = null;
	/**
	 * -1 means the id is unset; the constructor replaces eventId, while jobId stays -1 until
	 * setJobId is called.
	 */
	protected Long eventId = -1L;
	protected Long jobId = -1L;
	protected String status = null;
	protected String linkToParam = null;
	/**
	 * Custom details default to off and success and error details default to on; only the success
	 * and error flags have setters.
	 */
	protected boolean hasCustomDetails = false;
	protected boolean hasSuccessDetails = true;
	protected boolean hasErrorDetails = true;
	

	public Job(String module, String eventName, Long eventId) {
		this.module = module;
		this.eventName = eventName;
		this.eventId = eventId;
		// Start and end come from two separate clock reads, so they may differ slightly; callers
		// can overwrite both through setStartTime and setEndTime.
		this.startTime = TimeUtil.getcurrentTimeInMilliSec();
		this.endTime = TimeUtil.getcurrentTimeInMilliSec();
		this.status = JobsConstants.SCHEDULED;
	}

	public void registerJob() {
		JobsManager.addJob(this);
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public void setLinkTo(String linkTo) {
		this.linkTo = linkTo;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setLinkToParam(String linkToParam) {
		this.linkToParam = linkToParam;
	}
	
	public void setHasSuccessDetails(boolean hasSuccessDetails) {
		this.hasSuccessDetails =  hasSuccessDetails;
	}
	
	public void setHasErrorDetails(boolean hasErrorDetails) {
		this.hasErrorDetails =  hasErrorDetails;
	}

	public String getModule() {
		return module;
	}

	public String getLinkTo() {
		return linkTo;
	}

	public Long getJobId() {
		return jobId;
	}

	public String getAppName() {
		return appName;
	}

	public String getEventName() {
		return eventName;
	}

	public Long getEventId() {
		return eventId;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public String getStatus() {
		return status;
	}

	public String getLinkToParam() {
		return linkToParam;
	}
	
	public boolean isHasCustomDetails() {
		return hasCustomDetails;
	}

	public boolean isHasErrorDetails() {
		return hasErrorDetails;
	}

	public boolean isHasSuccessDetails() {
		return hasSuccessDetails;
	}
}
