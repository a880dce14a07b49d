/*
 * Builds a report of directory objects on which chosen trustees hold a chosen permission, doing
 * the search on a background thread. start reads container details, the trustee rows and the
 * permission from the request, packs them into one input map, triggers a sync for the first
 * container's domain and launches an Action thread. Action runs the permission search for each
 * container and trustee pair, tagging the update queue with the trustee's INPUT_ID and collecting
 * per-trustee failures in errorList. getReportResultFilterCriteria later restricts results to
 * selected INPUT_IDs and folds those stored failures into errorMessage. executeTask is a separate
 * path that records a generation and runs three directory syncs on a SyncAction thread.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrusteesPermissionListener extends AbstractSecurityReportsListener {
	
	 /**
	  * Both are rebuilt at the start of each Action run from the include/exclude filter JSON and
	  * passed unchanged to every permission search in that run.
	  */
	 protected Properties showOnlyFilters = null;
	 protected Properties excludeFilters = null;
	 
		 public Long getCategoryId() {
			 Long categoryId = new Long(-1L);
			 return categoryId;
		 }
	 
		 public boolean isResultViewOutputFilterAvailable(){
			return true; 
		 }
		 
		 public boolean isPermissionColumnIncluded(){
			 return true;
		 }

		 public String getOutputFilterLabelText(){
			 return "admp.reports.object_report.text.showing_object_of";
		 }
	 
	 /**
	  * The search needs objectGUID; it is appended only when absent, so repeated calls never
	  * duplicate it, and the caller's list itself is changed.
	  */
	 protected void checkAttributeList(ArrayList attributeList){
		 if(!attributeList.contains("objectGUID")){
			 attributeList.add("objectGUID");
		 }
	 }

	 /**
	  * Left empty: this report searches through the nine-argument overload, which also carries the
	  * trustee and permission.
	  */
	 public void doAction(String domainName, Long loginId, String distinguishedName,ArrayList attributeList, NativeListener listener)throws Exception {
	 }
	 
	/**
	 * Forwards every argument unchanged except the sixth, which is always the string "true".
	 */
	public void doAction(String domainName, Long loginId, String distinguishedName, String trusteeSID, String permValue, ArrayList attributeList, Properties showOnlyFilters, Properties excludeFilters, NativeListener listener)throws Exception {
		ADHandler.getObjectsWithPermission(domainName, loginId, distinguishedName, trusteeSID, permValue, "true", attributeList, showOnlyFilters, excludeFilters, listener);
	}
	
	/**
	 * The key is kept but reset to an empty list, and only if it was already present, so later
	 * readers find an empty trustee list rather than a missing one.
	 */
	public void removeInputParams(ReportBean reportbean){
    	HashMap reportInputParams = (HashMap) reportbean.get("reportInputParams");
    	if(reportInputParams != null && reportInputParams.containsKey("trusteesList")){
    		reportInputParams.put("trusteesList", new ArrayList());
    	}
	}
	
	/**
	 * Worker thread that owns one report run; it reads and writes the enclosing listener's shared
	 * state (errorList, errorMessage, domainName, queue, continueAction).
	 */
	public class Action extends Thread{
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private Hashtable dnDomainNameMap = null;
		private Long loginId = null;
		private Map inputParams = null;
		private Hashtable excludeChildOUHash = null;
		
		public Action(Long loginId, ArrayList containerList, ArrayList attributeList, NativeListener listener, Hashtable dnDomainNameMap, Map inputParams, Hashtable excludeChildOUHash){
			this.loginId = loginId;
			this.containerList = containerList;
			this.attributeList = attributeList;
			this.listener = listener;
			this.dnDomainNameMap = dnDomainNameMap;
			this.inputParams = inputParams;
			this.excludeChildOUHash = excludeChildOUHash;
			super.setName("TrusteesPermissionListenerActionThread");
		}
		
		public void run(){
			// Clears error state left by an earlier run before any search starts.
			errorMessage = null;
			if (!errorList.isEmpty()) {
				errorList = new Hashtable();
			}
			// One property table is reused for every search; only its inputId entry changes
			// between iterations.
			Hashtable tableProps = getQueueProps(); 
			ArrayList inputsList = (ArrayList)inputParams.get("trusteesList");
			ArrayList permValue = (ArrayList)inputParams.get("permValue");
			// Only the first permission entry is used; start always supplies exactly one.
			Hashtable permValueList = (Hashtable) permValue.get(0);
			String includeExcludeFilterStr = (String)inputParams.get("includeExcludeFilterStr");
			JSONObject includeExcludeFilter = new JSONObject(includeExcludeFilterStr);
			showOnlyFilters = new Properties();
			excludeFilters = new Properties(); 
			// An empty filter object leaves both Properties empty, so the search gets no show-only
			// or exclude rules.
			if(includeExcludeFilter.length() > 0) {
				getRefineResultFilterProps(includeExcludeFilter, showOnlyFilters, excludeFilters);
			}
			// continueAction is checked only before each container, so a cancel takes effect after
			// the current container's trustees finish; with 2 containers and 3 trustees, a full
			// run makes 6 searches.
			for(int i=0;i<containerList.size() && continueAction ;i++){
				for(int j = 0; j<inputsList.size(); j++)
				{
					Hashtable inputValues = (Hashtable)inputsList.get(j);
					if(statusController != null)
					{
						statusController.setTaskObject((String)inputValues.get("INPUT_NAME"));
					}
					try{
						String dn = (String) containerList.get(i);
						// Sets the listener-wide domainName per container, so the filter helper
						// and error reporting see the domain of the container being searched.
						domainName = (String) dnDomainNameMap.get(dn);
						setDomainName(domainName);
						Boolean isExcludeChildOU = Boolean.FALSE;
						// A container without an entry defaults to including child OUs.
						if(excludeChildOUHash!=null && excludeChildOUHash.containsKey(dn)){
							isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);
						}
						listener.setIsExcludeChildOU(isExcludeChildOU);
						// The queue is registered with this trustee's INPUT_ID before the search
						// and updated after it, matching the INPUT_ID filtering used by
						// getOutputfilterCriteria and getReportResultFilterCriteria.
						tableProps.put("inputId",(Long)inputValues.get("INPUT_ID"));
						queue.registerForUpdation(baseTableName,generationId,tableProps);
						// INPUT_OBJECT_ID here is the bare trustee id, because fillInputDetails
						// replaces the stored "type:id" form after saving the row.
						doAction(domainName, loginId, dn, (String)inputValues.get("INPUT_OBJECT_ID"), (String)permValueList.get("INPUT_PROPERTY_VALUE"), attributeList,showOnlyFilters,excludeFilters,listener);
						updateQueue();
					}catch(LocalizedException e){
						e.printStackTrace();
						errorMessage = e.getMessage(rb);
						Hashtable errors = new Hashtable();
						errors.put("INPUT_NAME",(String)inputValues.get("INPUT_NAME"));
						errors.put("ERROR_MESSAGE",errorMessage);
						errorList.put(inputValues.get("INPUT_ID").toString(), errors);
						updateErrorStatus(errors);
					}catch(Exception e){
						e.printStackTrace();
						errorMessage = e.getMessage();
						Hashtable errors = new Hashtable();
						errors.put("INPUT_NAME",(String)inputValues.get("INPUT_NAME"));
						errors.put("ERROR_MESSAGE",errorMessage);
						errorList.put(inputValues.get("INPUT_ID").toString(), errors);
						updateErrorStatus(errors);
					}
				}
			}
            // Counters are zeroed before completedAction so the finished run reports no pending
            // progress.
            updatedCount = 0;
		    totalCount = 0;
			completedAction();
		}
	}
	
	/**
	 * Supplies the fixed "0" arguments and the listener's current domainName and loginId to the
	 * full filter helper.
	 */
	private void getRefineResultFilterProps(JSONObject filters, Properties showOnlyFilter, Properties excludeFilter){
		getRefineResultFilterProps(filters, showOnlyFilter, excludeFilter,"0","0","0",domainName,loginId);
	}
	
	/**
	 * Runs on the request thread: it validates input and prepares the input map, then hands the
	 * searching to an Action thread and returns.
	 */
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response){
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			try{
				checkAttributeList(attributeList);
				JSONObject params = new JSONObject(request.getParameter("params"));
				// containerDetails must already be set as a request attribute; without it the cast
				// chain throws and is only printed, so no thread starts.
				HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
				Hashtable domainVsExcludeChildOU = (Hashtable)containerDetails.get("domainVsExcludeChildOU");
				Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
				Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");
				Hashtable excludedOUList = (Hashtable)containerDetails.get("excludedOUList");
				ArrayList containerList = (ArrayList)containerDetails.get("containerList");
				ArrayList domains = (ArrayList)containerDetails.get("domains");
				Map reportInputParams = new HashMap();
				String permValue = params.getString("permValue");
				// The permission is wrapped as a one-row list with an INPUT_PROPERTY_VALUE key,
				// the same shape Action reads back as permValue.get(0).
				Hashtable permValueMap = new Hashtable();
				ArrayList permValueList = new ArrayList();
				permValueMap.put("INPUT_PROPERTY_VALUE", permValue);
				permValueList.add(permValueMap);
				reportInputParams.put("trusteesList",request.getAttribute("trusteesList"));
				reportInputParams.put("permValue",permValueList);
				// Only the first include/exclude filter row is used; its value is a JSON string
				// parsed later by Action.
				ArrayList includeExcludeFilterArr = (ArrayList)request.getAttribute("includeExcludeFilter");
				Hashtable filterHash = (Hashtable)includeExcludeFilterArr.get(0);
				String includeExcludeFilterStr = (String) filterHash.get("INPUT_PROPERTY_VALUE");
				reportInputParams.put("includeExcludeFilterStr", includeExcludeFilterStr);
				if(permValue!=null){
					// The description names only the first domain, and the permission value itself
					// is looked up as a resource key for its display text.
					desc = MessageFormat.format(rb.getString("admp.reports.security_reports.objects_access.reportdesc_report_generated_for_domain_with_perm"), domains.get(0).toString(),rb.getString(permValue));
				}else{
					desc = MessageFormat.format(rb.getString("admp.reports.security_reports.objects_access.reportdesc_report_generated_for_domain"), domains.get(0).toString());
				}
				statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_OBJECTS_AND_PERMISSION_FOR_USERS.getValue());	
				ReportHandler.updateReportGenerationDetails(generationId,0,desc,loginId,indexPattern);
				reportLogger.log(Level.INFO,"Manual report generation starts for the reportID : "+reportId+" and generationId : "+generationId);
				// A sync is triggered for the domain of the first container only, before the
				// worker starts.
				triggerSync((String) dnDomainNameMap.get((String)containerList.get(0)));
				// excludeContainerHash is what Action treats as its container DN to
				// exclude-child-OU Boolean map.
				Action action = new Action(loginId, containerList, attributeList, this, dnDomainNameMap, reportInputParams, excludeContainerHash);
				action.start();
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/**
	 * params[key] maps each object type to an object of id to display name; each pair becomes one
	 * input row. For type "user" and id "123", the saved row gets INPUT_OBJECT_ID "user:123",
	 * while the copy kept in the request attribute ends with "123".
	 */
	public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request){
		try{
			Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			String domain = params.getString("selectedDomain");
			ArrayList valuesList = new ArrayList();
			JSONObject selectedTypes = params.getJSONObject(key);
			Iterator typeIter = selectedTypes.keys();
			while(typeIter.hasNext()){
				String type = (String)typeIter.next();
				JSONObject selectedObjects = selectedTypes.getJSONObject(type);
				Iterator idIter = selectedObjects.keys();
				while(idIter.hasNext()){
					String id = (String)idIter.next();
					String inputName = selectedObjects.getString(id);
					Hashtable inputs = new Hashtable();
					inputs.put("INPUT_NAME",inputName);
					inputs.put("INPUT_OBJECT_ID",type+":"+id);
					inputs.put("DISTINGUISHED_NAME", UserHandler.getUserDN(domain, id, loginId));
					inputs.put("REPORT_GENERATION_ID", generationId);
					ListenerUtil.fillValues(inputTable, reportId, inputs, generationId);
					inputs.put("INPUT_OBJECT_ID", id);
					valuesList.add(inputs);
				}
			}
			request.setAttribute(key,valuesList);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
   
   /**
    * Returns an empty array when rvcFilter or its trusteeList is missing, since the parse error is
    * caught and printed.
    */
   public JSONArray getRvcFiltersArray(JSONObject reqParams) {
	   JSONArray rvcFiltersArray = new JSONArray();
	   
		try{
			JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
			rvcFiltersArray = trusteeList.getJSONArray("trusteeList");
		}catch(org.json.JSONException jsonEx){
				jsonEx.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return rvcFiltersArray;
   }
   
   /**
    * Each element of trusteeList is an object whose key is an INPUT_ID; if an element has several
    * keys, the last one fills its slot. Stored failures for those ids are appended to
    * errorMessage, comma-separated, so failures for ids 5 and 7 yield "first,second".
    */
   public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams,ArrayList tableNames){
	    
		try{
			JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
			JSONArray rvcFiltersArray = trusteeList.getJSONArray("trusteeList");
			String columnName = "INPUT_ID";
			if (rvcFiltersArray!=null && rvcFiltersArray.length() > 0)  {
				String[] inputFiltervalues = new String[rvcFiltersArray.length()];
				for(int index = 0; index < rvcFiltersArray.length(); index++){
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();
					while (iterator.hasNext()) {
						String inputId = (String)iterator.next();
						inputFiltervalues[index] = inputId;
						Hashtable errorValues = (Hashtable) errorList.get(inputId);
						if(errorValues != null){
							if(errorMessage == null){
								errorMessage = (String)errorValues.get("ERROR_MESSAGE");
							}
							else{
								errorMessage = errorMessage + "," + (String)errorValues.get("ERROR_MESSAGE");
							}
						}
					}
				}
				// The INPUT_ID criterion stands alone when no criteria were passed in, otherwise
				// it is ANDed onto them.
				if(crit==null){
					crit = new Criteria(Column.getColumn(resultTableName,columnName),inputFiltervalues,8);
				}else{
					crit=crit.and(new Criteria(Column.getColumn(resultTableName,columnName),inputFiltervalues,8));
			    }
			}
		}catch(org.json.JSONException jsonEx){
			jsonEx.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return crit;
    }
	
   
   /**
    * Narrows results to one trustee's rows by INPUT_ID, ANDing onto any existing criteria.
    */
   public Criteria getOutputfilterCriteria(Long inputId, ReportReqParams reqParams, Criteria crit){
	try{
		 String columnName = "INPUT_ID";
		if(crit==null){
			crit = new Criteria(Column.getColumn(resultTableName,columnName),inputId,0);
		}
		else
		{
		   crit=crit.and(new Criteria(Column.getColumn(resultTableName,columnName),inputId,0));
	    }
	   }catch(Exception e){
		e.printStackTrace();
	}
	return crit;
	}
   
   /**
    * Scheduled path: login 1 is fixed, the domain comes from the first container, and domain
    * details are filled with empty tables. On failure the run is marked complete with zero counts
    * so isCompleted does not wait forever.
    */
   public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable excludedOUList,Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig){
		try{
		    loginId = 1L;
		    isCompleted = false;
	        generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, ReportHandler.ADEXPLORER_OBJECT_GENERATION);
	        domainName =  (String) dnDomainNameMap.get(containerList.get(0));
	        Hashtable emptyHash = new Hashtable();
	        ArrayList domainList = new ArrayList();
	        domainList.add(domainName);
	        ListenerUtil.fillDomainDetails(generationId, domainList, emptyHash, emptyHash, emptyHash);
	        SyncAction action = new SyncAction(domainName);
	        action.start();
		}catch(Exception e){
			e.printStackTrace();
			isCompleted = true;
			updatedCount = 0;
			totalCount = 0;
		}
	}
	
	/**
	 * Runs three syncs strictly in order, waiting for each: group membership, primary group, then
	 * security ACEs. Only after all three does it mark the generation with status 1 and set
	 * isCompleted.
	 */
	public class SyncAction extends Thread{
		 String domainName = null;
		 public SyncAction(String dmName){
		     domainName = dmName;
	    }
		public void run(){
			ADSyncUtil.waitForSyncCompletion(ADSyncUtil.runSyncAndWaitForCompletion(domainName, "GROUP_REPORTS",StrUtil.getList(ADSyncConstants.MEMBER_SYNC_ATTR),Boolean.FALSE));
			ADSyncUtil.waitForSyncCompletion(ADSyncUtil.runSyncAndWaitForCompletion(domainName, "GROUP_REPORTS",StrUtil.getList(ADSyncConstants.PRIMARY_GROUP_SYNC_ATTR),Boolean.FALSE));
			ADSyncUtil.waitForSyncCompletion(ADSyncUtil.runSyncAndWaitForCompletion(domainName, "SECURITY_ACES_REPORTS",StrUtil.getList(ADSyncConstants.SECURITY_ACES_SYNC_ATTR),Boolean.FALSE,Boolean.FALSE,true));
			ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
			isCompleted = true;	
			if(statusController != null)
			{
				statusController.setIsCompleted(isCompleted);
			}
			totalCount = 0;
            updatedCount = 0;
		}
		
	}
	
	/**
	 * Reports done either when work finished or when the run was cancelled through continueAction.
	 */
	public boolean isCompleted()
	{
		return isCompleted || !continueAction;
	}
}
