/*
 * Builds a report of the groups each selected user belongs to, started either from a web request
 * (start) or from a schedule (executeTask). Both paths build one table per user (INPUT_NAME,
 * DISTINGUISHED_NAME, INPUT_ID) under "trusteesList" and pass it, with the container list, to the
 * inner Action thread. For every user and every container, that thread calls
 * ADHandler.getNestedGroups and queues the rows tagged with that user's INPUT_ID. Per-user
 * failures go into errorList keyed by INPUT_ID, and the result-view filter methods later narrow
 * rows by INPUT_ID and merge those stored errors into errorMessage.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsForUsersListener extends AbstractListener
{
	/**
	 * Set by start from the session's ADMP_AUTH_OBJECT attribute.
	 */
	private ADMPAuthObject	authObject	= null;

	@Override
	public Long getCategoryId()
	{
		Long categoryId = new Long(1016);
		return categoryId;
	}

	@Override
	public boolean isResultViewOutputFilterAvailable()
	{
		return true;
	}

	@Override
	public String getOutputFilterLabelText()
	{
		// A resource bundle key for the output filter label, not display text.
		return "admp.reports.group_report.text.showing_group_of";
	}

	@Override
	public Hashtable getQueueProps()
	{
		// A new table on each call; Action.run calls this once per run and then overwrites
		// "inputId" in it for every user.
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		tableProps.put("resultHandling", "addOrUpdate");
		return tableProps;
	}

	@Override
	protected void checkAttributeList(ArrayList attributeList)
	{
		// Adds each required attribute only when it is absent, so Action.run can call this on
		// every loop pass without duplicating entries.
		if (!attributeList.contains("userAccountControl"))
		{
			attributeList.add("userAccountControl");
		}
		if (!attributeList.contains("distinguishedName"))
		{
			attributeList.add("distinguishedName");
		}
	}

	@Override
	public void setSyncEnabled()
	{

		// Sync is always switched on for this report.
		setSyncEnabled(true);
	}

	/**
	 * Left empty; Action.run calls the overload below, which also takes the user's DN and the
	 * nested-group flag.
	 */
	@Override
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
	}

	public void doAction(String domainName, Long loginId, String distinguishedName, String trustee, ArrayList attributeList, NativeListener listener, boolean isExcludeNestedGroups)
			throws Exception
	{
		// distinguishedName is the container being searched and trustee is the user's DN, as
		// Action.run passes them.
		ADHandler.getNestedGroups(domainName, loginId, distinguishedName, attributeList, listener, trustee, isExcludeNestedGroups);
	}

	@Override
	public void updateUICount(Properties uiValues, String objectClass, String guid)
	{
		if (statusController != null)
		{
			statusController.updateStatus(uiValues, objectClass, guid);
		}
		// Counts every update, even when there is no status controller to notify.
		updatedCount++;
	}

	//filter the result view
	@Override
	public Criteria getReportResultFilterCriteria(ReportReqParams reqParams, Criteria crit)
	{

		//filter the result view
		JSONArray rvcFiltersArray = reqParams.getRvcFilters();
		try
		{

			// Filters on the filter table, whereas the JSONObject overload first copies that name
			// into resultTableName.
			String tempTableName = getFilterTableName();
			String columnName = "INPUT_ID";
			// A null or empty filter array returns crit unchanged, so all users' rows stay
			// visible.
			if (rvcFiltersArray != null && rvcFiltersArray.length() > 0)
			{
				String[] inputFiltervalues = new String[rvcFiltersArray.length()];
				for (int index = 0; index < rvcFiltersArray.length(); index++)
				{
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();
					while (iterator.hasNext())
					{

						String inputId = (String) iterator.next();
						// Each filter object is keyed by input ID. If an object has several keys,
						// the last one overwrites the slot; if it has none, the slot stays null.
						inputFiltervalues[index] = inputId;
						Hashtable errorValues = (Hashtable) errorList.get(inputId);
						if (errorValues != null)
						{
							if (errorMessage == null)
							{
								this.errorMessage = (String) errorValues.get("ERROR_MESSAGE");
							}
							else if (!this.errorMessage.contains((String) errorValues.get("ERROR_MESSAGE")))
							{
								this.errorMessage = this.errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
							}
						}
					}
				}
				if (crit == null)
				{
					// Example: filters [{"3":…},{"5":…}] give INPUT_ID IN ("3","5"), ANDed onto
					// any existing criteria.
					crit = new Criteria(Column.getColumn(tempTableName, columnName), inputFiltervalues, QueryConstants.IN);
				}
				else
				{
					crit = crit.and(new Criteria(Column.getColumn(tempTableName, columnName), inputFiltervalues, QueryConstants.IN));
				}
			}

		}
		catch (JSONException jsonEx)
		{
			jsonEx.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return crit;
	}

	//filter the result view
	@Override
	public Criteria getReportResultFilterCriteria(HttpServletRequest request, DynaValidatorForm bean, Criteria crit, String inputId)
	{

		//filter the result view
		try
		{
			String columnName = "INPUT_ID";

			ArrayList inputObjects = (ArrayList) bean.get("inputObjects");
			// When the bean lists input objects but not this inputId, the filter is INPUT_ID = 0.
			// The scheduled path numbers inputs from 1, so the fallback IDs it assigns never
			// match. An empty list lets any inputId through.
			if (!inputObjects.contains(inputId) && inputObjects.size() != 0)
			{
				if (crit == null)
				{
					crit = new Criteria(new Column(resultTableName, columnName), new Long(0), QueryConstants.EQUAL);
				}
				else
				{
					crit = crit.and(new Criteria(new Column(resultTableName, columnName), new Long(0), QueryConstants.EQUAL));
				}
			}
			else
			{
				if (crit == null)
				{
					crit = new Criteria(new Column(resultTableName, columnName), inputId, QueryConstants.EQUAL);
				}
				else
				{
					crit = crit.and(new Criteria(new Column(resultTableName, columnName), inputId, QueryConstants.EQUAL));
				}
			}

		}
		catch (Exception e)
		{
			// A null inputObjects lands here, and crit is returned as it was passed in.
			e.printStackTrace();
		}
		return crit;
	}

	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig)
	{
		// A run with no excluded OUs and no child-OU exclusion flags.
		executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
	}

	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig)
	{

		try
		{
			loginId = reportFilterConfig.getLoginId();
			isCompleted = false;
			// A 1-based position used as the fallback INPUT_ID. It counts every input, not only
			// users.
			Long i = 0L;
			Boolean isExcludeNestedGroups = false;
			String dnName = "";
			String sidStr = "";

			// Created before the inputs are built, because every input row carries this generation
			// ID.
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
			Long scheduleId = reportFilterConfig.getScheduleId();

			String inputTableName = "ADSMReportObjectDNDetails";
			// Inputs already stored for this schedule; they are matched below by SID.
			DataObject dataObject = ListenerUtil.getInputIdForSchedulerReportResult(reportId, scheduleId, inputTableName);
			Row row = null;
			ArrayList inputList = new ArrayList();
			for (AdmpInput admpInput : reportFilterConfig.getInputList())
			{
				i = i + 1;
				if (admpInput.getIsMultiple())
				{
					for (FcOption fcOption : admpInput.getMultipleInput())
					{
						if (fcOption.getLabel().equalsIgnoreCase("DISTINGUISHED_NAME"))
						{
							// dnName and sidStr are not reset between inputs, so a user missing
							// one of these options keeps the previous user's value.
							dnName = fcOption.getValue();
						}
						else if (fcOption.getLabel().equalsIgnoreCase("SID_STRING"))
						{
							sidStr = fcOption.getValue();
						}
					}
					// The DN is looked up again from the SID, so a user renamed or moved since
					// scheduling is still found; the domain is that of the first container.
					String dn = UserHandler.getUserDN((String) dnDomainNameMap.get(containerList.get(0)), sidStr, loginId);
					Hashtable inputs = new Hashtable();
					inputs.put("INPUT_NAME", dnName);
					inputs.put("DISTINGUISHED_NAME", dn);
					row = dataObject.getRow(inputTableName, new Criteria(Column.getColumn(inputTableName, "SID_STRING"), sidStr, QueryConstants.EQUAL));
					inputs.put("REPORT_GENERATION_ID", generationId);
					// A stored row with the same SID supplies its UNIQUE_VALUE_MAPPING, so the
					// user keeps the same INPUT_ID across runs. Otherwise the position is used.
					// Example: if the isExcludeNestedGroups input comes first, the first user gets
					// INPUT_ID 2.
					if (row == null)
					{
						inputs.put("INPUT_ID", i);
					}
					else
					{
						inputs.put("INPUT_ID", row.get("UNIQUE_VALUE_MAPPING"));
					}
					inputList.add(inputs);
				}
				else if (admpInput.getName().equalsIgnoreCase("isExcludeNestedGroups"))
				{
					isExcludeNestedGroups = Boolean.parseBoolean(admpInput.getValue());
				}
			}
			String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
			Hashtable excludeContainerHash = null;
			excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, null);
			// desc is set only after the generation record was added, so the final text is written
			// by the update after the run.
			desc = MessageFormat.format(rb.getString("admp.reports.common.text.report_generated_for_the_domains"), schedulerDomains);
			Map reportInputParams = new HashMap();
			reportInputParams.put("trusteesList", inputList);
			reportInputParams.put("isExcludeNestedGroups", isExcludeNestedGroups);
			// A null domain means the first container is missing from the map. In that case no
			// Action starts and the generation record is never updated.
			domainName = (String) dnDomainNameMap.get(containerList.get(0));
			if (domainName != null)
			{
				// This list is adjusted here, but the Action receives
				// getAttributeList(reportFilterConfig) and applies checkAttributeList to that list
				// itself.
				ArrayList attributeList = runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);
				checkAttributeList(attributeList);
				Action action = new Action(loginId, domainName, containerList, reportInputParams, getAttributeList(reportFilterConfig), this, DomainUtil.getDefaultNamingContext(domainName),
						excludeContainerHash, isSyncEnabled());
				action.start();
				// wait until the Action thread reports completion
				while (!isCompleted)
				{
					try
					{
						Thread.sleep(200);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// Reached only once the polling loop sees isCompleted set to true.
				ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
			}
			else
			{
				System.out.println("Error - Selected OU has been moved in Ad manually");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs the search off the caller's thread. It shares the listener's errorList, errorMessage,
	 * addlResultIps, counters and registration IDs, so only one run per listener instance should
	 * be active at a time.
	 */
	public class Action extends Thread
	{
		private Map			inputParams		= null;
		private String		domainName		= null;
		private ArrayList	containerList	= null;
		private ArrayList	attributeList	= null;
		private NativeListener	listener		= null;
		private Long		loginId			= null;
		private String		distinguishedName=null;
		private Hashtable	excludeContainerHash=null;
		private boolean		isSyncEnabled	= false;


		public Action(Long loginId, String domainName, ArrayList containerList, Map inputParams, ArrayList attributeList, NativeListener listener, String distinguishedName,
				Hashtable excludeContainerHash, boolean isSyncEnabled)
		{
			this.domainName = domainName;
			this.loginId = loginId;
			this.containerList = containerList;
			this.attributeList = attributeList;
			this.listener = listener;
			this.inputParams = inputParams;
			this.distinguishedName = distinguishedName;
			this.excludeContainerHash = excludeContainerHash;
			this.isSyncEnabled = isSyncEnabled;
		}

		@Override
		public void run()
		{
			// Clears the previous run's errors so the filter methods don't report them against the
			// new results.
			errorMessage = null;
			resultUseTempFlag = true;
			if(!errorList.isEmpty())
			{
				errorList = new Hashtable();
			}
			
			ArrayList inputsList = (ArrayList) inputParams.get("trusteesList");
			Hashtable tableProps = getQueueProps();
			ArrayList objectIds = getObjIdList();
			// The registration IDs are stored in listener fields before any rows are produced by
			// the loop below.
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			// Users are the outer loop and containers the inner one. Example: 2 users and 3
			// containers give 6 getNestedGroups calls.
			for (int i = 0; i < inputsList.size(); i++)
			{
				Hashtable inputValues = (Hashtable) inputsList.get(i);
				for (int j = 0; j < containerList.size(); j++)
				{
					String dn = (String) containerList.get(j);
					try
					{
						setDomainName(domainName);
						if (statusController != null)
						{

							statusController.setTaskObject((String) inputValues.get("INPUT_NAME"));

						}
						// Set before each search so the rows it queues carry this user's INPUT_ID.
						tableProps.put("inputId", (Long) inputValues.get("INPUT_ID"));
						addlResultIps.put("INPUT_ID", (Long) inputValues.get("INPUT_ID"));
						Boolean isExcludeChildOU = Boolean.FALSE;

						// The per-container child-OU exclusion flag defaults to false when the
						// container has no entry.
						if (excludeContainerHash != null && excludeContainerHash.containsKey(dn))
						{
							isExcludeChildOU = (Boolean) excludeContainerHash.get(dn);
						}
						listener.setIsExcludeChildOU(isExcludeChildOU);
						checkAttributeList(attributeList);
						Boolean isExcludeNestedGroups = (Boolean) inputParams.get("isExcludeNestedGroups");
						// The flag is cast from the params map. On the web path it comes straight
						// from the request JSON.
						doAction(domainName, loginId, dn, (String) inputValues.get("DISTINGUISHED_NAME"), attributeList, listener, isExcludeNestedGroups);
						updateQueue();
					}
					catch (LocalizedException e)
					{
						e.printStackTrace();
						errorMessage = e.getMessage(rb);
						Hashtable errors = new Hashtable();
						errors.put("INPUT_NAME", (String) inputValues.get("INPUT_NAME"));
						errors.put("ERROR_MESSAGE", errorMessage);
						errorList.put((inputValues.get("INPUT_ID").toString()), errors);
						updateErrorStatus(errors);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						errorMessage = e.getMessage();
						Hashtable errors = new Hashtable();
						errors.put("INPUT_NAME", (String) inputValues.get("INPUT_NAME"));
						errors.put("ERROR_MESSAGE", errorMessage);
						errorList.put((inputValues.get("INPUT_ID").toString()), errors);
						updateErrorStatus(errors);
					}
				}
			}
			// Counters are reset before completedAction, so the next run starts from zero.
			updatedCount = 0;
			totalCount = 0;
			completedAction();
		}
	}

	@Override
	public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request)
	{
		try
		{
			// The login ID is read from the session to resolve each selected object's DN.
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");

			String domain = params.getString("selectedDomain");
			JSONObject selectedObjects = params.getJSONObject(key);
			ArrayList valuesList = new ArrayList();
			Iterator<String> idIter = selectedObjects.keys();
			// params[key] maps object IDs to display names. Each pair becomes an input row stored
			// in inputTable for this report and generation.
			while (idIter.hasNext())
			{
				String id = idIter.next();
				String inputName = selectedObjects.getString(id);
				Hashtable inputs = new Hashtable();
				inputs.put("INPUT_NAME", inputName);
				inputs.put("INPUT_OBJECT_ID", id);
				inputs.put("DISTINGUISHED_NAME", UserHandler.getUserDN(domain, id, loginId));
				inputs.put("REPORT_GENERATION_ID",generationId);
				ListenerUtil.fillValues(inputTable, reportId, inputs,generationId);
				valuesList.add(inputs);
			}
			// When key is "trusteesList", this is the list that start hands to the Action.
			request.setAttribute(key, valuesList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public JSONArray getRvcFiltersArray(JSONObject reqParams)
	{
		JSONArray rvcFiltersArray = new JSONArray();
		try
		{
			JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
			// A missing rvcFilter or trusteeList yields the empty array created above.
			rvcFiltersArray = trusteeList.getJSONArray("trusteeList");
		}
		catch (JSONException jsonEx)
		{
			jsonEx.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return rvcFiltersArray;
	}

	@Override
	public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames)
	{
		try
		{
			// Overwrites the field when a generation table exists; otherwise resultTableName
			// is kept.
			resultTableName = getFilterTableName();
			JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
			// A missing rvcFilter throws before crit is touched, but resultTableName has already
			// been replaced.
			JSONArray rvcFiltersArray = trusteeList.getJSONArray("trusteeList");
			String columnName = "INPUT_ID";
			if (rvcFiltersArray != null && rvcFiltersArray.length() > 0)
			{
				String[] inputFiltervalues = new String[rvcFiltersArray.length()];
				for (int index = 0; index < rvcFiltersArray.length(); index++)
				{
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();
					while (iterator.hasNext())
					{
						String inputId = (String) iterator.next();
						inputFiltervalues[index] = inputId;
						Hashtable errorValues = (Hashtable) errorList.get(inputId);
						if (errorValues != null)
						{
							// Unlike the ReportReqParams overload, no substring check is made
							// here, so a repeated message is appended again.
							if (errorMessage == null)
							{
								errorMessage = (String) errorValues.get("ERROR_MESSAGE");
							}
							else
							{
								errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
							}
						}
					}
				}
				if (crit == null)
				{
					crit = new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, QueryConstants.IN);
				}
				else
				{
					crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, QueryConstants.IN));
				}
			}

		}
		catch (JSONException jsonEx)
		{
			jsonEx.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return crit;
	}

	/**
	 * The web path returns as soon as the thread starts. Progress is reported through
	 * statusController while the thread runs.
	 */
	@Override
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

			checkAttributeList(attributeList);
			setSyncEnabled();
			// containerDetails must be set on the request. Without it, the exception is caught and
			// no Action starts.
			HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
			Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
			Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
			ArrayList containerList = (ArrayList) containerDetails.get("containerList");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			Map reportInputParams = new HashMap();
			reportInputParams.put("trusteesList", request.getAttribute("trusteesList"));
			JSONObject params = new JSONObject(request.getParameter("params"));
			reportInputParams.put("isExcludeNestedGroups", params.get("isExcludeNestedGroups"));
			// The first domain supplies the domain name and its default naming context for the
			// thread.
			String domainName = (String) domains.get(0);
			String dn = DomainUtil.getDefaultNamingContext(domainName);
			getDescription(new Object[] { domainName });
			statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_USERS_MEMBEROF.getValue());
			Action action = new Action(loginId, domainName, containerList, reportInputParams, attributeList, this, dn, excludeContainerHash, isSyncEnabled());
			action.start();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//filter the result view
	@Override
	public Criteria getOutputfilterCriteria(Long inputId, ReportReqParams reqParams, Criteria crit)
	{

		//filter the result view
		try
		{

			String columnName = "INPUT_ID";
			if (crit == null)
			{
				// Restricts the output to a single user's rows by INPUT_ID on resultTableName.
				crit = new Criteria(Column.getColumn(resultTableName, columnName), inputId, QueryConstants.EQUAL);
			}
			else
			{
				crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputId, QueryConstants.EQUAL));
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return crit;
	}
}
