/*
 * Stores per-host Linux rule results in the FwLinuxRuleExecutionResults table. Before delegating
 * to the parent, execute sets the rule name LINUX_ANALYZER and sets IS_SAME_PRODUCT_STORAGE to
 * false in the schedule data. setResults takes JSON keyed by host id and loads the existing rows
 * for those hosts in one query. It replaces each host's rows with one row per rule, or with one
 * status row, and writes everything back in a single update. addRow builds each row.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class LinuxRulesSyncScheduler extends ComponentRuleAnalyzerScheduler
{
	public LinuxRulesSyncScheduler(Long scheduleId)
	{
		super(scheduleId);
	}

	public void addRow(DataObject dataObject, String deviceId, String hostName, String ruleName, Object ruleValue, String statusMsg)
	{
		try
		{
			Row row = new Row("FwLinuxRuleExecutionResults");
			// A non-numeric deviceId throws NumberFormatException, which this catch does not wrap;
			// in setResults the broad catch handles it.
			row.set("HOST_ID",Long.parseLong(deviceId));
			row.set("HOST_NAME",hostName);
			// A row holds either a rule name and value or only a status message, never both.
			if(ruleName!=null && ruleValue!=null)
			{
				row.set("RULE_NAME", ruleName);
				row.set("RULE_VALUE", ruleValue);
			}
			else
			{
				row.set("STATUS_MESSAGE", statusMsg);
			}
			dataObject.addRow(row);
		}
		catch(DataAccessException e){
			throw new RuntimeException(e);
		}
	}
	@Override
	public JSONObject execute(JSONObject scheduleData) throws Exception
	{
		LOGGER.log(Level.INFO,"Linux Execution Started");
		scheduleData.put("IS_SAME_PRODUCT_STORAGE", Boolean.FALSE);
		scheduleData.put("RULE_NAME", "LINUX_ANALYZER");
		JSONObject executionStatus = super.execute(scheduleData);
		LOGGER.log(Level.INFO,"Linux Execution Completed");
		return executionStatus;
	}

	@Override
	public boolean setResults(JSONObject results)
	{
		// True signals failure, so a null or empty input returns false.
		boolean throwException=false;
		try
		{
			if (results != null && !results.isEmpty())
			{
				Iterator<String> deviceIDsIterator=results.keys();
				List<String> deviceIdList=new ArrayList<>();
				while (deviceIDsIterator.hasNext())
				{
					deviceIdList.add(deviceIDsIterator.next());
				}
				// One IN query fetches the current rows for all hosts, so the deletes and adds
				// below work on this in-memory object.
				DataObject dataObject=CommonUtil.getPersistence().get("FwLinuxRuleExecutionResults",new Criteria(new Column("FwLinuxRuleExecutionResults","HOST_ID"),deviceIdList.toArray(),QueryConstants.IN));
				for (String deviceId : deviceIdList)
				{
					// A missing or non-object entry becomes an empty object rather than null.
					JSONObject ruleResult=results.optJSONObject(deviceId,new JSONObject());
					String hostName=ruleResult.optString("HOST_NAME");
					JSONObject resultList=ruleResult.optJSONObject("RESULT_LIST");
					Criteria deviceIdCriteria = new Criteria(new Column("FwLinuxRuleExecutionResults","HOST_ID"),deviceId,QueryConstants.EQUAL);
					String statusMsg=ruleResult.optString("STATUS_MESSAGE");
					// Old rows are removed even when ruleResult is empty, so such a host ends with
					// no rows at all.
					dataObject.deleteRows("FwLinuxRuleExecutionResults",deviceIdCriteria);
					if(!ruleResult.isEmpty())
					{
						if (resultList == null || resultList.isEmpty())
						{
							// For example, {"12":{"HOST_NAME":"h","STATUS_MESSAGE":"down"}} has no
							// RESULT_LIST and yields one status row for host 12.
							addRow(dataObject,deviceId,hostName,null,null,statusMsg);
							continue;
						}
						Iterator<String> iterator=resultList.keys();
						while (iterator.hasNext())
						{
							String key=iterator.next();
							addRow(dataObject,deviceId,hostName,key,resultList.get(key),null);
						}
					}
				}
				// A single update writes all deletes and additions together, so an exception
				// before this point leaves the stored rows unchanged.
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception in initializing Linux Sync",e);
			throwException=true;
		}
		return throwException;
	}
}
