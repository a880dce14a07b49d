/*
 * Groups the executors of one analysis run by priority, in the order they are added: a schedule
 * with PRIORITY_ID 0 goes to the independent list and every other priority goes to the dependent
 * list. The getters hand out the live lists, and the params object given to the constructor
 * replaces the default one.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import java.util.ArrayList;

import org.json.JSONObject;

public class ComplianceSchedulerData 
{
	ArrayList<ComplianceAnalysisScheduleData> dependentScheduleList		= new ArrayList<ComplianceAnalysisScheduleData>();
	ArrayList<ComplianceAnalysisScheduleData> independentScheduleList		= new ArrayList<ComplianceAnalysisScheduleData>();
	public JSONObject scheduleparms															= new JSONObject();
	public JSONObject getParams(){
		return scheduleparms;
	}
	public ComplianceSchedulerData(JSONObject scheduleparms_l) 
	{
		scheduleparms=scheduleparms_l;
	}
		
	public void addSchedulerData(ComplianceAnalysisScheduleData instance)
	{
		if(instance.getPriorityID()==0)
		{
			independentScheduleList.add(instance);
		}
		else
		{
			dependentScheduleList.add(instance);
		}
	}
	
	public ArrayList<ComplianceAnalysisScheduleData> getDependentScheduleList()
	{
		return dependentScheduleList;
	}
	public ArrayList<ComplianceAnalysisScheduleData> getIndependentScheduleList()
	{
		return independentScheduleList;
	}
}
