/*
 * Collects the schedules of one analysis run together with the request parameters they share. It
 * splits them by whether their parent id is null: schedules that wait on a parent, and schedules
 * that can start at once.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds the analysis schedules to be run along with their request parameters
 */
public class ComplianceSchedulerData
{
	
	/**
	 * Filled by addSchedulerData in the order the caller adds schedules, and both filtered lists
	 * below keep that order.
	 */
	ArrayList<ComplianceAnalysisScheduleData> schedulerList =new ArrayList<ComplianceAnalysisScheduleData>();
	/**
	 * The constructor always overwrites this initial value, so the field holds whatever object was
	 * passed in, including null.
	 */
	public JSONObject scheduleparms= new JSONObject();
	
	public JSONObject getParams() {
        return scheduleparms;
    }
	
	public ComplianceSchedulerData(JSONObject params)
	{
		this.scheduleparms = params;
	}
	
	public void addSchedulerData(ComplianceAnalysisScheduleData instance)
	{
		schedulerList.add(instance);
	}
	
	/**
	 * Returns the live list, not a copy, so changes the caller makes affect this object and both
	 * filtered lists.
	 */
	public ArrayList<ComplianceAnalysisScheduleData>  getSchedulerList()
	{
		return schedulerList;
	}
	
	/**
	 * Schedules that wait for a parent schedule, in list order.
	 */
	public ArrayList<ComplianceAnalysisScheduleData> getDependentScheduleList()
	{
		ArrayList<ComplianceAnalysisScheduleData> dependentScheduleList = new ArrayList<ComplianceAnalysisScheduleData>();
		for(ComplianceAnalysisScheduleData sInstance : schedulerList)
		{
			if(sInstance.getParentId() != null)
			{
				dependentScheduleList.add(sInstance);
			}
		}
		return dependentScheduleList;
	}
	
	/**
	 * Schedules with no parent schedule, in list order.
	 */
	public ArrayList<ComplianceAnalysisScheduleData> getIndependentScheduleList()
	{
		ArrayList<ComplianceAnalysisScheduleData> independentScheduleList = new ArrayList<ComplianceAnalysisScheduleData>();
		for(ComplianceAnalysisScheduleData sInstance : schedulerList)
		{
			if(sInstance.getParentId() == null)
			{
				independentScheduleList.add(sInstance);
			}
		}
		return independentScheduleList;
	}
	
	public boolean isScheduleComplete()
	{
		boolean isComplete=false;
		for(ComplianceAnalysisScheduleData sInstance : schedulerList)
		{
			
		}
		
		return isComplete;
		
		
	}
	
}
