/*
 * Holds the state of one report in a schedule run: its id and account, a write-once audit id,
 * completion and error flags, output file path, and a per-stage status map. Stages keep insertion
 * order in a LinkedHashMap, so the current stage is the one most recently added for the first
 * time, and statusToArray emits stages in that order. The map is created lazily on the first
 * addStatus.
 */
package com.calvodex.o365.server.scheduler;

import com.calvodex.o365.server.common.CommonConstants;

import java.util.LinkedHashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScheduleReport
{
	private Long id, auditId = null, accountId;
	protected String name = null, displayName = null, description = null;
	protected boolean isDeprecated = false, isDisabled = false;
	private boolean isCompleted = false, hasError = false;
	private String filePath = null;
	private boolean isEmptyFile = false;

	private LinkedHashMap<ScheduleConstants.ScheduleStage, JSONObject> status = null;

	ScheduleReport(Long id, Long accountId)
	{
		this.id = id;
		this.accountId = accountId;
	}

	public Long getId()
	{
		return id;
	}

	/**
	 * Once a non-null audit id is stored, any further call throws, even with the same value; a
	 * stored null can still be replaced.
	 */
	public void setAuditId(Long auditId) throws Exception
	{
		if(this.auditId == null)
		{
			this.auditId = auditId;
		}
		else
		{
			throw new Exception("o365.admin.schedule_report.audit_id_already_exists");
		}
	}

	public Long getAuditId()
	{
		return auditId;
	}

	public Long getAccountId()
	{
		return accountId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void markComplete(boolean hasError)
	{
		isCompleted = true;
		this.hasError = hasError;
	}

	public boolean isCompleted()
	{
		return isCompleted;
	}

	public boolean hasError()
	{
		return hasError;
	}

	public boolean isDeprecated()
	{
		return isDeprecated;
	}

	public boolean isDisabled()
	{
		return isDisabled;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public String getName()
	{
		return name;
	}

	public void setIsEmptyFile(boolean isEmptyFile)
	{
		this.isEmptyFile = isEmptyFile;
	}

	public boolean isEmpty()
	{
		return isEmptyFile;
	}

	/**
	 * Merges one key into the stage's object, creating the object on the stage's first entry; JSON
	 * errors are logged, not thrown.
	 */
	public void addStatus(ScheduleConstants.ScheduleStage stage, String key, Object value)
	{
		if(status == null)
		{
			status = new LinkedHashMap<>();
		}

		try
		{
			if(status.containsKey(stage))
			{
				status.get(stage).put(key, value);
			}
			else
			{
				JSONObject obj = new JSONObject();
				obj.put(key, value);
				status.put(stage, obj);
			}
		}
		catch(Exception e)
		{
			CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Replaces the stage's whole object; a stage already present keeps its place in the order.
	 */
	public void addStatus(ScheduleConstants.ScheduleStage stage, JSONObject obj)
	{
		if(status == null)
		{
			status = new LinkedHashMap<>();
		}
		status.put(stage, obj);
	}

	public ScheduleConstants.ScheduleStage getCurrentStage()
	{
		if(status == null || status.size() == 0)
		{
			return null;
		}
		// The key set is copied to an array to reach its last element, the latest newly added
		// stage.
		return (ScheduleConstants.ScheduleStage) status.keySet().toArray()[status.size() - 1];
	}

	public Object getStatusValue(ScheduleConstants.ScheduleStage stage, String key)
	{
		try
		{
			// A missing map, stage or key all yield null rather than an exception.
			if(status == null || !status.containsKey(stage) || !status.get(stage).has(key))
			{
				return null;
			}
			return status.get(stage).get(key);
		}
		catch(Exception e)
		{
			CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * The stage is written into the stored objects themselves, so SCHEDULE_STAGE also shows up in
	 * later getStatusValue lookups.
	 */
	public JSONArray statusToArray() throws JSONException
	{
		JSONArray array = new JSONArray();
		for(ScheduleConstants.ScheduleStage stage : status.keySet())
		{
			JSONObject obj = status.get(stage);
			obj.put("SCHEDULE_STAGE", stage);
			array.put(obj);
		}
		return array;
	}
}
