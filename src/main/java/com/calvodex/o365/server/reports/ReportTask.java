package com.calvodex.o365.server.reports;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report generation task; init is expected before executeTask.
 */
public interface ReportTask 
{
	/**
	 * initialize the task with initial parameters.
	 * @param jo json object
	 * @throws JSONException
	 */
	public abstract void init(JSONObject jo) throws JSONException;

	
	/**
	 * Perform the task.
	 * @param jo json object
	 */
	public abstract void executeTask(JSONObject jo);

	
	/**
	 * Get the generation id of the task.
	 * @return generation id
	 */
	public abstract Long getGenerationId();


	/**
	 * Get the report id of the task.
	 * @return report id
	 */
	public abstract Long getReportId();
	
	/**
	 * Get the account id of the task.
	 * @return account id
	 */
	public abstract Long getAccountId();

	/**
	 * Set generation id.
	 * @param generationId generation id
	 */
	public abstract void setGenerationId (Long generationId);
	
	/**
	 * Set account id.
	 * @param accountId account id
	 */
	public abstract void setAccountId (Long accountId);
	
	public abstract void setLoginId(Long loginId);
	
	/**
	 * Set error message in report root.
	 * @param reportId report id
	 * @param error error details
	 */
	public abstract void setErrorMessage(Long reportId, JSONObject error);
	
	/**
	 * Requests that the running report stop; getReportStatus exposes the task's thread state.
	 */
	public abstract void stopReport();
	
	public Thread.State getReportStatus();


	/**
	 * Set the job associated with the task.
	 * @param reportsJob job associated with the task
	 */
	public abstract void setReportJob(ReportsJob reportsJob);

	
	public Long getLoginId();
	
}
