/*
 * Serves compliance analysis requests in two forms: reading stored results for one rule, and
 * starting an analysis run for a named schedule. Rule names map to analyzer class names through
 * the FwRuleVsClassMapping table, with the mapping cached through CacheHandler. Each analyzer is
 * loaded via WhitelistedReflectionHandler with the base class name and created fresh for each use.
 * Result reads run on the calling thread. runAnalysis marks the schedule STARTED, hands the work
 * to a shared pool and returns at once. The pooled task then groups rules by analyzer, saves
 * results and writes a final status to the schedule history.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResult;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleResultController;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.db.ComplianceDBUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentComplianceAnalyzerAPI
{

	/**
	 * volatile makes the double-checked lock in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile ComponentComplianceAnalyzerAPI instance = null;

	public static final Logger LOGGER = Logger.getLogger(ComponentComplianceAnalyzerAPI.class.getName());

	/**
	 * One pool, sized to the processor count, is shared by all callers. Runs beyond that size wait
	 * in the pool's queue.
	 */
	public static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	public static ComponentComplianceAnalyzerAPI getInstance()
	{
		if (instance == null)
		{
			synchronized (ComponentComplianceAnalyzerAPI.class)
			{
				if (instance == null)
				{
					instance = new ComponentComplianceAnalyzerAPI();
				}
			}
		}
		return instance;
	}

	public void getAnalysisResults(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException
	{
		JSONObject responseJSON = new JSONObject();
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		// Without a request parameter, an empty JSON object is written back.
		if(request.getParameter("request") != null)
		{
			responseJSON = getAnalysisResults(new JSONObject(request.getParameter("request")));
		}
		requestHandler.writeResponse(responseJSON.toString());
	}
	
	/**
	 * The response starts as FAILURE and echoes selectedSources, and the analyzer switches it to
	 * SUCCESS only when it has data. A missing ruleDetails or selectedSources throws before the
	 * try, so JSONException reaches the caller.
	 */
	public JSONObject getAnalysisResults(JSONObject requestJSON) throws JSONException
	{
		JSONObject responseJSON = new JSONObject();
		JSONObject ruleDetails = requestJSON.getJSONObject("ruleDetails");
		JSONArray selectedSources = ruleDetails.getJSONArray("selectedSources");
		responseJSON.put("STATUS", "FAILURE");
		responseJSON.put("selectedSources",selectedSources);
		try
		{
			
			WhitelistedReflectionHandler ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
			ruleAnalyzerClassHandler.forName(getAnalyzerClassName(ruleDetails.getString("ruleName")),AbstractComponentComplianceAnalyzer.class.getName());
			AbstractComponentComplianceAnalyzer analyzerInterface = (AbstractComponentComplianceAnalyzer) ruleAnalyzerClassHandler.newInstance();
			analyzerInterface.getAnalysisResults(ruleDetails, responseJSON);
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception at compliance analyzer getAnalysisResults : ",e);
		}
		return responseJSON;
	}

	/**
	 * The cache is keyed directly by rule name. On a miss, every mapping row for that name is
	 * cached under the row's own RULE_NAME. If no row matches, nothing is stored, so each later
	 * call queries the table again.
	 */
	private String getAnalyzerClassName(String ruleName) throws DataAccessException {
		if(!CacheHandler.containsKey(ruleName))
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwRuleVsClassMapping"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("FwRuleVsClassMapping", "RULE_NAME"),ruleName,0));
			Iterator iterator = CommonUtil.getCachedPersistence().get(selectQuery).getRows("FwRuleVsClassMapping");
			Row row = null;
			while(iterator.hasNext())
			{
				row = (Row) iterator.next();
				CacheHandler.put(row.get("RULE_NAME").toString(), row.get("ANALYZER_CLASS_NAME").toString());
			}
		}
		return (String) CacheHandler.get(ruleName);
	}

	public void runAnalysis(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException
	{
		JSONObject responseJSON = runAnalysis(new JSONObject(request.getParameter("request")));
		response.getWriter().write(responseJSON.toString());
	}

	/**
	 * Marks the schedule STARTED and returns SUCCESS straight away. The final status is written
	 * later by the pooled task. Errors inside the task are logged and a FAILED history entry is
	 * written for the schedule.
	 */
	public JSONObject runAnalysis(JSONObject requestJSON) throws JSONException 
	{
		// SUCCESS here only means the run was set up and queued, not that the analysis succeeded.
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("STATUS","SUCCESS");
		try {
			final Long productId = CommonUtil.getProductId(requestJSON.getString("PRODUCT_NAME"));
			final String scheduleName = requestJSON.getString("SCHEDULE_NAME");
			// Resolves the schedule id from the scheduler row stored under this schedule name.
			final Long scheduleId = (Long) ComplianceDBUtil.getComplianceAnalyzerSchedulerRow(scheduleName).get("SCHEDULE_ID");
			final JSONArray sourceList = requestJSON.getJSONArray("SOURCE_LIST");
			// STARTED is written on the request thread before the task is queued.
			ComplianceSchedulerUtil.updateScheduleStatus(scheduleId,"STARTED",System.currentTimeMillis(),null);
			// The Thread serves only as a Runnable. The pool calls its run method on a pool
			// thread, and this Thread object is never started itself.
			Thread thread = new Thread(new Runnable()  {
				@Override
				public void run() {
					try 
					{
						OnPremComplianceImpl onPremComplianceImpl = new OnPremComplianceImpl();
						HashMap<String,List<ComplianceRuleData>> analyzerVsRulesList = new HashMap<>();
						DataObject dataObject = ComplianceDBUtil.getComplianceAnalyzerScheduleDetailsDataObject(scheduleId,false);
						Iterator rulesIterator = dataObject.getRows("FwComplianceRules");
						Row rulesRow = null;
						while(rulesIterator.hasNext())
						{
							rulesRow = (Row) rulesIterator.next();
							ComplianceRuleData complianceRuleData = new ComplianceRuleData(rulesRow);
							String analyzerClassName = getAnalyzerClassName(complianceRuleData.getRuleName());
							List<ComplianceRuleData> ruleList;
							// Grouping rules by analyzer class lets each analyzer run once with
							// all of its rules. For example, rules A and B both mapped to class X
							// lead to one call, X.runAnalysis([A, B], sourceList).
							if(!analyzerVsRulesList.containsKey(analyzerClassName))
							{
								ruleList = new ArrayList<>();
							}
							else
							{
								ruleList = analyzerVsRulesList.get(analyzerClassName);
							}
							ruleList.add(complianceRuleData);
							analyzerVsRulesList.put(analyzerClassName,ruleList);
						}

						WhitelistedReflectionHandler ruleAnalyzerClassHandler;
						AbstractComponentComplianceAnalyzer analyzerInterface;
						List<ComplianceRuleResult> ruleResults;
						HashSet<String> successSourceList = new HashSet<>();
						// Because this is a HashMap, the order in which analyzers run is
						// unspecified.
						for(Map.Entry<String, List<ComplianceRuleData>> analyzerVsRules : analyzerVsRulesList.entrySet())
						{
							ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
							ruleAnalyzerClassHandler.forName(analyzerVsRules.getKey(),AbstractComponentComplianceAnalyzer.class.getName());
							analyzerInterface = (AbstractComponentComplianceAnalyzer) ruleAnalyzerClassHandler.newInstance();
							ruleResults = analyzerInterface.runAnalysis(analyzerVsRules.getValue(), sourceList);
							// An analyzer that returns an empty list adds no sources to the
							// success set.
							if(ruleResults.size() > 0)
							{
								// Each save adds its sources to the set, so every analyzer with
								// results counts towards the final status.
								successSourceList.addAll(ComplianceRuleResultController.saveComplianceRuleResults(ruleResults));
							}
						}
						// The final status comes from comparing the success set with the request's
						// source list. With 3 sources, a set of 3 gives COMPLETED, a set of 2
						// gives PARTIALLY_COMPLETED and an empty set gives FAILED.
						String analysisStatus = "COMPLETED";
						if(successSourceList.size() == 0)
						{
							analysisStatus = "FAILED";
						}
						else if(successSourceList.size() != sourceList.length())
						{
							analysisStatus = "PARTIALLY_COMPLETED";
						}
						
						JSONObject reqJSONObject = new JSONObject();
						reqJSONObject.put("SCHEDULE_NAME", scheduleName);
						reqJSONObject.put("STATUS", analysisStatus);
						reqJSONObject.put("END_TIME", System.currentTimeMillis());
						onPremComplianceImpl.updateComplianceScheduleHistory(productId, "UPDATE_COMPLIANCE_SCHEDULE_HISTORY", reqJSONObject, new Properties());
					}
					catch(Exception e)
					{
						// An exception from any analyzer skips the remaining analyzers. Results
						// already saved by earlier analyzers remain, but the history records
						// FAILED.
						LOGGER.log(Level.SEVERE, "Exception at compliance analyzer runAnalysis thread : ",e);
						try
						{
							JSONObject failedJSONObject = new JSONObject();
							failedJSONObject.put("SCHEDULE_NAME", scheduleName);
							failedJSONObject.put("STATUS", "FAILED");
							failedJSONObject.put("END_TIME", System.currentTimeMillis());
							new OnPremComplianceImpl().updateComplianceScheduleHistory(productId, "UPDATE_COMPLIANCE_SCHEDULE_HISTORY", failedJSONObject, new Properties());
						}
						catch(Exception ex)
						{
							LOGGER.log(Level.SEVERE, "Exception at compliance analyzer runAnalysis thread history update : ",ex);
						}
					}
				}
			});
			EXECUTOR_SERVICE.execute(thread);
		}
		catch(Exception e)
		{
			// Failures before queuing, such as a missing field or an unresolvable product or
			// schedule, return FAILURE and start no task.
			LOGGER.log(Level.SEVERE, "Exception at compliance analyzer runAnalysis : ",e);
			responseJSON.put("STATUS","FAILURE");
		}
		return responseJSON;
	}
}
