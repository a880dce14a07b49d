/*
 * Builds a computer report filtered by operating system, optionally narrowed to a service pack.
 * The web path (fillInputDetails, then start) and the scheduled path (executeTask) both build a
 * list of input hashtables under the key "operatingSystem" and hand it to the Action thread. That
 * thread searches every container once per input through ADHandler.getOSBasedComputers and tags
 * queued results with the input's INPUT_ID. executeTask blocks until the thread's finally block
 * calls completedAction, while start returns at once. Failures are kept per INPUT_ID in the
 * inherited errorList, and the filter-criteria methods restrict result rows on the INPUT_ID
 * column.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;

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

public class OSBasedListener extends BaseComputerListener
{
    /**
     * Holds the input hashtables of the last scheduled run (operating system value plus INPUT_ID)
     * so getTrusteesList can offer them as output filter choices; it is an empty list until
     * executeTask replaces it.
     */
    protected ArrayList trusteesListMap = new ArrayList();
    
	@Override
	public boolean isResultViewOutputFilterAvailable()
	{
		return true;
	}
	@Override
	public ArrayList getTrusteesList()
	{
		return trusteesListMap;
	}
	
	@Override
	public ArrayList getReportInputParam(ArrayList<Hashtable<String,ArrayList<Hashtable<String,Object>>>> cvcInputList) 
	{
		ArrayList<Hashtable<String,Object>> list = new ArrayList<Hashtable<String,Object>>();
		for(Hashtable<String, ArrayList<Hashtable<String,Object>>> hash :cvcInputList)
		{
			if(hash.containsKey("operatingSystem"))
			{
				list = hash.get("operatingSystem");
			}
		}
		return list;
	}
	
	@Override
	public String getOutputFilterLabelText()
	{
		return "admp.reports.computer_report.text.showing_computer";
	}
	
	@Override
	protected void checkAttributeList(ArrayList attributeList)
	{
		if(!attributeList.contains("userAccountControl"))
		{
			attributeList.add("userAccountControl");
		}
	}
	@Override
	public void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
		
	}
	/**
	 * Overload the Action thread calls for each input and container pair; servicePack is "" when
	 * the input value carried no colon.
	 */
	public void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, NativeListener listener,String operatingSystem, String servicePack) throws Exception 
    {    		
    	ADHandler.getOSBasedComputers(domainName, loginId,distinguishedName, attributeList, listener,operatingSystem,servicePack);
    }
	@Override
	public void updateUICount(Properties uiValues,String objectClass,String guid)
	{
		if(statusController!=null){
				statusController.updateStatus(uiValues,objectClass,guid,totalCount);
		}
		updatedCount++;
	}
	
	@Override
	public Criteria getReportResultFilterCriteria(ReportReqParams reqParams, Criteria crit)
    { 
    	JSONArray rvcFiltersArray = reqParams.getRvcFilters();
    	try 
         {
    		String columnName = "INPUT_ID";
    		// May swap resultTableName for the table of this generation; the field keeps the new
    		// value for later calls, and is kept as it is when no such table exists.
    		resultTableName = getFilterTableName();
    		if(rvcFiltersArray != null && rvcFiltersArray.length() > 0)
    		{
    			// One slot per filter object; each object's keys are input ids, and a slot keeps
    			// the last key read from its object.
    			String[] inputFiltervalues = new String[rvcFiltersArray.length()];
    			for(int index = 0; index < rvcFiltersArray.length(); index++)
				{
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();
		   			while(iterator.hasNext())
		   			{
		   				String inputId = (String) iterator.next();
    					inputFiltervalues[index] = inputId;
    					Hashtable errorValues = (Hashtable) errorList.get(inputId);
        				if(errorValues != null){
        					// Messages are joined with commas, and a message already contained in
        					// errorMessage is not appended again, so two inputs failing with the
        					// same text show it once.
        					if(errorMessage == null){
        						errorMessage = (String)errorValues.get("ERROR_MESSAGE");
        					}
        					else if(!errorMessage.contains((String)errorValues.get("ERROR_MESSAGE")))
        					{
        						errorMessage = errorMessage + "," + (String)errorValues.get("ERROR_MESSAGE");	
        					}
        				}
		   			}				
				}
    			if(crit == null){
    				// The criterion takes the whole id array with comparison code 8; it is only
    				// built when at least one filter was given, otherwise crit is returned
    				// untouched.
    				crit = new Criteria(new Column(resultTableName,columnName),inputFiltervalues,8);
    			}else{
    				crit = crit.and(new Criteria(new Column(resultTableName,columnName),inputFiltervalues,8));
    			}		
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
        	e.printStackTrace();
        }
    	return crit;
    }
	 @Override
	 public Criteria getReportResultFilterCriteria(HttpServletRequest request,DynaValidatorForm dynaForm,Criteria crit,String outputFilterText)
	 {
	        try {
	           String columnName = "INPUT_ID";
	           ArrayList inputObjects = (ArrayList)dynaForm.get("inputObjects");
	           request.getParameterValues("inputs");
	           if( inputObjects.contains(outputFilterText) || inputObjects.size() == 0 )
	           {
	        	  if(crit == null){
	        		  crit = new Criteria(new Column(resultTableName,columnName),outputFilterText,0);
	        	  }else{
	        		  crit = crit.and(new Criteria(new Column(resultTableName,columnName),outputFilterText,0));
	        	  }
	           }else{
	        	   if(crit == null){
	        		   crit = new Criteria(new Column(resultTableName,columnName),0L,0);
		        	}else{
		        		crit = crit.and(new Criteria(new Column(resultTableName,columnName),0L,0));
		        	}
	           }
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }

	        return crit;
	 }
	 
	@Override
	public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig, ArrayList tableNames, String outputFilterText) {
		try {
			String columnName = "INPUT_ID";
			String resultTable = resultTableName;
			if (ReportHandler.useTableName(resultTableName)) {
				resultTable = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
			}
			if (crit == null) {
				crit = new Criteria(Column.getColumn(resultTable, columnName), outputFilterText, 0);
			} else {
				crit = crit.and(new Criteria(Column.getColumn(resultTable, columnName), outputFilterText, 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
    
    @Override
    public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig){
    	executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }
	
	@Override
	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig)
    {
    	try{
    		
    		loginId = reportFilterConfig.getLoginId();
        	isCompleted = false;
        	String operatingSys = "";
        	generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId, reportFilterConfig.getGenerationType());
        	
        	ArrayList inputList = new ArrayList();
        	Long scheduleId = reportFilterConfig.getScheduleId();
        	String inputTableName = "ADSMSchedulerMultiValues";
        	DataObject dataObject = ListenerUtil.getInputIdForSchedulerReportResult(reportId, scheduleId, inputTableName);
        	
        	
        	// Counts every input, multi-valued or not, so a 1-based position is available as a
        	// fallback INPUT_ID.
        	Long i = 0L; 
        	for(AdmpInput admpInput :reportFilterConfig.getInputList()){
        		i = i+1;
        		if(admpInput.getIsMultiple()){    
        			for(FcOption fcOption : admpInput.getMultipleInput()){ 
        				if(fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")){
        					operatingSys = fcOption.getValue();
        				}
        			}
        			Hashtable inputs = new Hashtable();
        			inputs.put("INPUT_PROPERTY_NAME","operatingSystem");
        			inputs.put("INPUT_PROPERTY_VALUE", operatingSys);
    				inputs.put("REPORT_GENERATION_ID",generationId);
    				
    				// Reuses the id already mapped to this operating-system value in the scheduler
    				// table when one exists. With no mapping row, the third input, for example,
    				// gets INPUT_ID 3.
    				Row row = dataObject.getRow(inputTableName, new Criteria(Column.getColumn(inputTableName,"INPUT_PROPERTIES"), operatingSys, 0));
					if(row == null){
						inputs.put("INPUT_ID", i);
					}else{
						inputs.put("INPUT_ID", row.get("UNIQUE_VALUE_MAPPING"));
					}
    				inputList.add(inputs);
        		}
        	}
        	
        	Map reportInputParams = new HashMap();
			reportInputParams.put("operatingSystem",inputList);
			// Kept for getTrusteesList so that the result view can offer these same inputs as
			// filters.
			this.trusteesListMap = inputList;
			String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
			getDescription(new Object[]{schedulerDomains});
	        Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU,
            		excludedOUList,null);
	        // The attribute list sent to the thread comes from runSchedulerSync, not from a
	        // caller-supplied list as in start.
	        ArrayList attrList = runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);
	        Action action = new Action(loginId,containerList,attrList,this,dnDomainNameMap,reportInputParams,excludeContainerHash);
	        action.start();
	        // Loops until completedAction sets isCompleted; the thread calls it even when it ends
	        // early.
	        while(!isCompleted){
	            try{
	                Thread.sleep(200);
	            }catch(Exception ex){
	                ex.printStackTrace();
	            }
	        }
	        // Reached only after the thread signalled completion, so the generation is updated
	        // once all inputs have been processed.
	        ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
	       
    	}catch(Exception ex){
        	ex.printStackTrace();
        }
    }
	
	@Override
	public String getInputFilterDisplayName(String dName){
		dName = dName.replaceAll("\\*","");
		dName = dName.replaceAll(":"," - ");
		return dName;
	}
	
	/**
	 * Worker thread that reads and writes the outer listener's shared state (errorList,
	 * errorMessage, domainName, generationId, counters). Only one run should be active per
	 * listener at a time.
	 */
	public class Action extends Thread{
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
    	private Hashtable dnDomainNameMap = null;
    	private Long loginId = null;
    	private Map reportInputParams = null;
    	private Hashtable excludeChildOUHash = null;
    	public Action(Long loginId, ArrayList list,ArrayList attributeList,NativeListener li,Hashtable map,Map reportInputParams, Hashtable excludeChildOUHash){
    		this.loginId = loginId;
    		containerList = list;
    		this.attributeList = attributeList;
    		listener = li;
    		dnDomainNameMap = map;
    		this.reportInputParams = reportInputParams;
    		this.excludeChildOUHash = excludeChildOUHash;
    		super.setName("OSBasedActionThread");
    	}
    	
    	@Override
    	public void run(){
    		try{
    		// Errors from a previous run are dropped first, because the filter-criteria methods
    		// read errorList and errorMessage afterwards.
    		errorMessage = null;
    		if(!errorList.isEmpty()){
    			errorList = new Hashtable();	
    		}
    		guidList = new ArrayList();
    		Hashtable tableProps = getQueueProps();
    		ArrayList inputsList = (ArrayList)reportInputParams.get("operatingSystem");
    		ArrayList objectIds = getObjIdList();
            // Both registrations happen once per run, before any search, so the updates produced
            // by every input and container pair are captured.
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
    		for(int j =0 ; j < inputsList.size() ; j++)
        	{    
    			Hashtable inputValues = (Hashtable)inputsList.get(j);
    			String servicePack = "";
    			String operatingSystem = (String)inputValues.get("INPUT_PROPERTY_VALUE");
    			if(statusController != null)
    			{
    				statusController.setTaskObject(operatingSystem);
    			}
    			// The value is "<operating system>:<service pack>" when a service pack is given
    			if(operatingSystem.contains(":"))
        		{
        			// Only the first colon splits: "X:SP2" gives operatingSystem "X" and
        			// servicePack "SP2", and "X:SP2:b" gives servicePack "SP2:b".
        			servicePack = operatingSystem.substring(operatingSystem.indexOf(":")+1);
        			operatingSystem = operatingSystem.substring(0,operatingSystem.indexOf(":"));
        		}
    			// Inner loop, so every container is searched once per operating-system input: two
    			// inputs over three containers make six searches.
    			for(int i=0;i<containerList.size();i++)
    	    	{    		
    	    		try{
    	    			
    	    			// tableProps and addlResultIps are shared and overwritten on each pass, so
    	    			// they must carry the current INPUT_ID before the queue is registered and
    	    			// the search runs.
    	    			tableProps.put("inputId", (Long)inputValues.get("INPUT_ID"));
    	    			addlResultIps.put("INPUT_ID", (Long)inputValues.get("INPUT_ID"));
    	    			String dn = (String)containerList.get(i);
    	    			// Updates the inherited domainName field as well, so the listener and the
    	    			// queue see the domain of the container being searched.
    	    			domainName = (String)dnDomainNameMap.get(dn);
    	    			Boolean isExcludeChildOU = Boolean.FALSE;
    	    			if (excludeChildOUHash != null && excludeChildOUHash.containsKey(dn)) {
    	            		isExcludeChildOU = (Boolean) excludeChildOUHash.get(dn);
    	            	}
    	    			listener.setDomainName(domainName);
    	    			listener.setIsExcludeChildOU(isExcludeChildOU); 
    	    			// Registration comes before the search and updateQueue after it, so the
    	    			// rows produced by this search are queued under this generation with this
    	    			// INPUT_ID.
    	    			queue.registerForUpdation(baseTableName,generationId,tableProps);
    	    			doAction(domainName,loginId,dn,attributeList,listener,operatingSystem,servicePack);
    	    			updateQueue();
    	    			
    				}catch(LocalizedException lX){
    					lX.printStackTrace();
    					errorMessage = lX.getMessage(rb);
    					Hashtable errors = new Hashtable();
    					errors.put("INPUT_NAME",getInputFilterDisplayName((String)inputValues.get("INPUT_PROPERTY_VALUE")));
    					errors.put("ERROR_MESSAGE",errorMessage);
    					errorList.put(inputValues.get("INPUT_ID").toString(),errors);
    					updateErrorStatus(errors);
    				}catch(Exception ex){
    	    			ex.printStackTrace();
    	    			// Falls back to toString when the exception carries no message, so
    	    			// ERROR_MESSAGE is never null here.
    	    			errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
    	    			Hashtable errors = new Hashtable();
    	    			errors.put("INPUT_NAME",getInputFilterDisplayName((String)inputValues.get("INPUT_PROPERTY_VALUE")));
    	    			errors.put("ERROR_MESSAGE",errorMessage);
    	    			errorList.put(inputValues.get("INPUT_ID").toString(),errors);
    	    			updateErrorStatus(errors);
    	    		}
    			}
        	}
    		}finally{
    		// Runs even after an unexpected exception, so counters reset and completedAction is
    		// always called, which lets the waiting loop in executeTask end.
    		updatedCount=0;
        	totalCount=0;
    		completedAction();
    		}
    	}
    }
	
	@SuppressWarnings("unchecked")
	@Override
	public void setDashboardInputParams(Long reportId,HttpServletRequest request,ReportBean bean)
	{
		// Expects the bean to already hold a HashMap under "reportInputParams"; the multi-input
		// values are stored in it under "operatingSystem".
		Map inputParams = (HashMap)bean.get("reportInputParams");
		inputParams.put("operatingSystem",ListenerUtil.getMultiInputValues(reportId,request,bean));
	}
	
	@Override
	public JSONArray getReportInputParam(JSONArray cvcInputList) 
	{
		JSONArray list = new JSONArray();
		try
		{
			for(int i=0; i<cvcInputList.length(); i++)
			{
				JSONObject hash = cvcInputList.getJSONObject(i);
				if(hash.has("operatingSystem"))
				{
					list = hash.getJSONArray("operatingSystem");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	@Override
	public void fillInputDetails(String inputTable,JSONObject params,String key,HttpServletRequest request)
	{
		try
		{
			Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject selectedObjects = params.getJSONObject(key);
			ArrayList valuesList = new ArrayList();
			for(Iterator<String> idIter = selectedObjects.keys();idIter.hasNext();)
			{
				String id = idIter.next();
				Hashtable inputs = new Hashtable();
				inputs.put("INPUT_PROPERTY_NAME",key);
				inputs.put("INPUT_PROPERTY_VALUE", id);
				inputs.put("REPORT_GENERATION_ID",generationId);
				ListenerUtil.fillValues(inputTable, reportId, inputs,generationId);
				valuesList.add(inputs);
			}
			request.setAttribute(key,valuesList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames)
    { 
    	try 
        {
    		// Set before the filters are read, so the field moves to this generation's table even
    		// when no filter is given.
    		resultTableName = getFilterTableName();
    		JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
    		JSONArray rvcFiltersArray = trusteeList.getJSONArray("trusteeList");
    		
    		String columnName = "INPUT_ID";
    		if(rvcFiltersArray != null && rvcFiltersArray.length() > 0)
    		{
    			String[] inputFiltervalues = new String[rvcFiltersArray.length()];
    			for(int index = 0; index < rvcFiltersArray.length(); index++)
				{
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();
		   			while(iterator.hasNext())
		   			{
		   				String inputId = (String)iterator.next();
    					inputFiltervalues[index] = inputId;
    					Hashtable errorValues = (Hashtable) errorList.get(inputId);
        				if(errorValues != null){
        					if(errorMessage == null){
        						errorMessage = (String)errorValues.get("ERROR_MESSAGE");
        					}else{
        						errorMessage = errorMessage + "," + (String)errorValues.get("ERROR_MESSAGE");		
        					}		
        				}
		   			}
				}
    			if(crit == null){
    				crit = new Criteria(Column.getColumn(resultTableName,columnName),inputFiltervalues,8);
    			}else{
    				crit = crit.and(new Criteria(Column.getColumn(resultTableName,columnName),inputFiltervalues,8));	
    			}
    		}		
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
        	e.printStackTrace();
        }
    	return crit;
    }
	
	@Override
	public void start(ArrayList attributeList,HttpServletRequest request,HttpServletResponse response)
    {
    	try
        {
    		HttpSession session = request.getSession();
    		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    		checkAttributeList(attributeList);
    		Map reportInputParams = new HashMap();
    		reportInputParams.put("operatingSystem",request.getAttribute("operatingSystem"));
    		HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
    	    Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
    	    
    	    Hashtable dnDomainNameMap =(Hashtable)containerDetails.get("dnDomainNameMap");
    	    ArrayList containerList = (ArrayList)containerDetails.get("containerList");
    	    ArrayList domains = (ArrayList) containerDetails.get("domains");
    	    String reportDomains = getReportDomains(domains);
        	getDescription(new Object[]{reportDomains});
        	statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_OS_DETAILS.getValue());
        	Action action = new Action(loginId,containerList,attributeList,this,dnDomainNameMap,reportInputParams,excludeContainerHash);
        	action.start();
        }
    	catch(Exception e)
        {
            e.printStackTrace();
        }
    }
	
	 @Override
	 public Criteria getOutputfilterCriteria(Long outputId,ReportReqParams reqParams,Criteria crit)
	 {
	        try {
	           String columnName = "INPUT_ID";
	           if(crit == null){
	        	  crit = new Criteria(Column.getColumn(resultTableName,columnName),outputId,0);
	           }else{
	        	   crit = crit.and(new Criteria(Column.getColumn(resultTableName,columnName),outputId,0));
	           }
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }

	        return crit;
	 }
	
	 @SuppressWarnings("unchecked")
	 @Override
	 public void fillSelectedInputsForDashboard(HashMap selectedInputs,HashMap inputVals)
	 {
		 ArrayList osInputList = (ArrayList)inputVals.get("operatingSystem");
		 ArrayList osList = new ArrayList();
		 for(int i=0;i<osInputList.size();i++)
		 {
			HashMap osMap = (HashMap) osInputList.get(i);
			Hashtable attrTable = new Hashtable();
			attrTable.put("INPUT_PROPERTY_VALUE",(String)osMap.get("serverValue"));
			attrTable.put("INPUT_NAME",(String)osMap.get("clientValue"));
			osList.add(attrTable);
		 }
		 selectedInputs.put("operatingSystem",osList);
	 }
}
