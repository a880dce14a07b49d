/*
 * Builds a group-members report. For each selected group it can first collect the group's nested
 * groups, then fetch the users of that group and its nested groups from each selected container,
 * in batches, and feed the rows into queue and result tables tagged with the input's INPUT_ID.
 * start (web request) and executeTask (schedule) both build a map holding the trustee list and the
 * exclude-nested-groups flag, set the description and launch an Action thread; executeTask then
 * polls until the thread marks the run complete, while start returns at once. Action.run and
 * addRow share groupList, isExcludeNestedGroups and crossForestObjects: while the flag is false
 * addRow only collects group DNs, and once run sets it to true rows are counted and stored. The
 * overloaded filter methods turn the selected inputs into INPUT_ID criteria and merge the stored
 * error messages of those inputs.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersForGroupsListener extends AbstractListener{
    /**
     * Holds the input hashtables (INPUT_NAME, DISTINGUISHED_NAME, INPUT_ID, REPORT_GENERATION_ID)
     * that executeTask builds; getTrusteesList returns this list.
     */
    protected ArrayList trusteesListMap = new ArrayList();
    private ADMPAuthObject authObject = null;
	/**
	 * Grows by one for each row addRow stores, and is put under TEMP_ID in addlResultIps before
	 * each container is queried.
	 */
	protected AtomicLong tempIdCount = new AtomicLong(); 
    /**
     * Maps a cross-forest domain name to the SIDs addRow collected for it, without duplicates; run
     * queries these after each container and then clears the map.
     */
    private Hashtable crossForestObjects = new Hashtable();
   /**
    * Group DNs whose users run fetches for the current input: the nested groups added by addRow
    * plus the input group itself; it is replaced for each input and cleared after it.
    */
   private ArrayList<String>  groupList = new ArrayList<String>();
   /**
    * Switches addRow between collecting group DNs (false) and storing rows (true); run sets it
    * from the input flag before the group query and forces it to true before the user query.
    */
   boolean isExcludeNestedGroups = false;
	
    public UsersForGroupsListener()
    {
        super();                
        this.useTempPK = Boolean.TRUE;
    }
	
    @Override
    public Long getCategoryId() 
    {
        Long categoryId = new Long(1003);
        return categoryId;
    }

    @Override
    public boolean isResultViewOutputFilterAvailable() {
    	return true;
    }

    @Override
    public ArrayList getTrusteesList() {
    	return trusteesListMap;
    }
    
    @Override
    public String getOutputFilterLabelText() {
    	return "admp.reports.adv_group_report.text.showing_members_of" ;
    }
    
    /**
     * Returns a new table on each call; run adds the current inputId to its copy for each input
     * before registering with the queue.
     */
    @Override
    public Hashtable getQueueProps(){
        Hashtable tableProps = new Hashtable();
        tableProps.put("baseTableName", baseTableName);
        tableProps.put("resultTableName", resultTableName);
        tableProps.put("generationId", generationId);
        tableProps.put("resultHandling", "addOrUpdate");
        return tableProps;
    }
    
    /**
     * Reads the flag from the one-element list of a hashtable that start and executeTask build,
     * under INPUT_PROPERTY_VALUE, and stores the formatted text in desc; any value other than
     * "true" (in any case) selects the text without exclusion, and args fill that text's
     * placeholders.
     */
    public void getDescription(Object[] args, Map inputParams){
           ArrayList isExcludeNestedGroupsList = (ArrayList)inputParams.get("isExcludeNestedGroups"); 
           Hashtable isExcludeNestedGroupsHash = (Hashtable)isExcludeNestedGroupsList.get(0);	   	   
           String isExcludeNestedGroups = (String)isExcludeNestedGroupsHash.get("INPUT_PROPERTY_VALUE");
           if(isExcludeNestedGroups.equalsIgnoreCase("true")){
        	   desc = MessageFormat.format(rb.getString("admp.reports.user_reports.group_members.reportdesc_group_members_with_exclude_nested_groups"), args);
           }else {
        	   desc = MessageFormat.format(rb.getString("admp.reports.user_reports.group_members.reportdesc_group_members_withOut_exclude_nested_groups"), args);
           }
      }

    
    
     /**
      * Makes the same choice as the map overload but takes the flag string directly; start and
      * executeTask call this one with the domain list first and an empty string second.
      */
     public void getDescription(Object[] args, String isExcludeNestedGroups){
          
             if(isExcludeNestedGroups.equalsIgnoreCase("true")){
                  desc = MessageFormat.format(rb.getString("admp.reports.user_reports.group_members.reportdesc_group_members_with_exclude_nested_groups"), args);
             }else {
                  desc = MessageFormat.format(rb.getString("admp.reports.user_reports.group_members.reportdesc_group_members_withOut_exclude_nested_groups"), args);
             }
    }
    /**
     * Adds distinguishedName and objectClass only when they are absent, so repeated calls never
     * add duplicates; the caller's list is changed in place, and run checks distinguishedName
     * again before each container query.
     */
    @Override
    protected void checkAttributeList(ArrayList attributeList)
    {
        if (!attributeList.contains("distinguishedName"))
        {
            attributeList.add("distinguishedName");
        }
        if (!attributeList.contains("objectClass"))
        {
            attributeList.add("objectClass");
        }
    }

    /**
     * This base-signature doAction does nothing; run uses the overload below, which carries the
     * trustee group DN, the nested-groups flag and the object type.
     */
    @Override
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener)throws Exception{

    }

    /**
     * Passes every argument straight to ADHandler.getGroupBasedUsers; run calls it with the domain
     * DN as base, the input group's DN as trustee and objType "Groups".
     */
    public void doAction(String domainName, Long loginId, String distinguishedName,String trustee, ArrayList attributeList,String isExcludeNestedGroups,String objType, NativeListener listener)throws Exception{
        ADHandler.getGroupBasedUsers(domainName,loginId,distinguishedName,trustee,attributeList,isExcludeNestedGroups,objType,listener);
    }
    
    /**
     * Builds an INPUT_ID IN criterion on the filter table from the rvc filters, ANDed onto crit
     * when crit is given, and merges the error messages of the chosen inputs into errorMessage.
     * With no filters, crit comes back unchanged; on an exception the stack trace is printed and
     * crit is returned as it stood.
     */
    @Override
    public Criteria getReportResultFilterCriteria(ReportReqParams reqParams, Criteria crit)    	{
        String tempTableName = getFilterTableName();
    	JSONArray rvcFiltersArray = reqParams.getRvcFilters();
        try{
        	String columnName = "INPUT_ID";
    		if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
    			String[] inputFiltervalues = new String[rvcFiltersArray.length()];
    			for (int index = 0; index < rvcFiltersArray.length(); index++) {
    				JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
    				Iterator iterator = (Iterator) rvcFilterObject.keys();
    				while (iterator.hasNext()) {
    					String inputId = (String)iterator.next();
    					// The keys of each filter object are input ids, and if one object has
    					// several keys the last one read fills that slot; for example, filters
    					// [{"5":..},{"7":..}] give IN ("5","7").
    					inputFiltervalues[index] = inputId;
    					Hashtable errorValues = (Hashtable)errorList.get(inputId);
    					if(errorValues!=null){
    						if (errorMessage == null) {
    							errorMessage = (String) errorValues.get("ERROR_MESSAGE");
    						} else {
    							// A message already contained in errorMessage is skipped, so two
    							// inputs with the same error add it only once.
    							if (!errorMessage.contains((String) errorValues.get("ERROR_MESSAGE"))) {
    		    					errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
    							}
    						}
    					}
    				}
    			}
    			if (crit == null) {
    				crit = new Criteria(Column.getColumn(tempTableName, columnName), inputFiltervalues, QueryConstants.IN);
    			} else {
    				crit = crit.and(new Criteria(Column.getColumn(tempTableName, columnName), inputFiltervalues, QueryConstants.IN));
    			}
    		}
      	}catch (JSONException jsonEx) {
      		jsonEx.printStackTrace();
      	}  	catch(Exception ex){
      		ex.printStackTrace();
      	} 
		return crit;
	}
	
    
    /**
     * Request parameters "inputs" take priority: they build the IN criterion on resultTableName
     * and replace the form's stored inputObjects. Without them, the stored inputObjects from an
     * earlier request are reused, and with neither, crit comes back unchanged.
     */
    public Criteria getReportResultFilterCriteria (HttpServletRequest request, DynaValidatorForm bean, Criteria crit) {
		try {
			String columnName = "INPUT_ID";
			ArrayList inputObjects = (ArrayList) bean.get("inputObjects");
			String[] inputFiltervalues = request.getParameterValues("inputs");
			if(inputFiltervalues != null){
				inputObjects = new ArrayList();
				if (crit == null) {
					crit = new Criteria(new Column(resultTableName, columnName), inputFiltervalues, QueryConstants.IN);
				} else {
					crit = crit.and(new Criteria(new Column(resultTableName, columnName), inputFiltervalues, QueryConstants.IN));
				}
				// Each selected id is also looked up in errorList, so its error message is merged
				// into errorMessage once.
				for(int i =0; i<inputFiltervalues.length; i++){
					inputObjects.add(inputFiltervalues[i]);
					Hashtable errorValues = (Hashtable)errorList.get(inputFiltervalues[i]);
					if(errorValues!=null){
						if(errorMessage == null){
							errorMessage = (String) errorValues.get("ERROR_MESSAGE");
						}else{
							if(!errorMessage.contains((String) errorValues.get("ERROR_MESSAGE"))){
								errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
							}
						}	
					}
				}
				bean.set("inputObjects", inputObjects);
			}else if(!inputObjects.isEmpty()){
				String[] inputValues = new String[inputObjects.size()];
				for(int i =0; i<inputObjects.size(); i++){
					inputValues[i] = (String) inputObjects.get(i);
				}
				if (crit == null) {
					crit = new Criteria(new Column(resultTableName, columnName), inputValues, QueryConstants.IN);
				} else {
					crit = crit.and(new Criteria(new Column(resultTableName, columnName), inputValues, QueryConstants.IN));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	/**
	 * Restricts to the one inputId when it is among the form's stored inputObjects or when none
	 * are stored; otherwise it filters on INPUT_ID 0 instead, so rows of an input outside the
	 * selection are left out.
	 */
	@Override
	public Criteria getReportResultFilterCriteria (HttpServletRequest request, DynaValidatorForm bean, Criteria crit, String inputId) {
		try {
			String columnName = "INPUT_ID";
			ArrayList inputObjects = (ArrayList) bean.get("inputObjects");
			if(inputObjects.contains(inputId) || inputObjects.size() == 0){
				if (crit == null) {
					crit = new Criteria(new Column(resultTableName, columnName), inputId, QueryConstants.EQUAL);
				} else {
					crit = crit.and(new Criteria(new Column(resultTableName, columnName), inputId, QueryConstants.EQUAL));
				}
			}else {
				if (crit == null) {
					crit = new Criteria(new Column(resultTableName, columnName),Long.valueOf(0), QueryConstants.EQUAL);
				} else {
					crit = crit.and(new Criteria(new Column(resultTableName, columnName), Long.valueOf(0),QueryConstants.EQUAL ));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Scheduled reports filter on a single inputId; the table is resultTableName unless
	 * ReportHandler.useTableName returns true for it, in which case the table recorded for this
	 * generationId is used.
	 */
	@Override
	public Criteria getScheduledReportFilterCriteria(Criteria crit,
			ReportFilterConfig reportFilterConfig, ArrayList tableNames, String inputId) {
		try {
			String columnName = "INPUT_ID";
			String resultTable = resultTableName;
	        if(ReportHandler.useTableName(resultTableName))
	        	resultTable = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
			if (crit == null) {
				crit = new Criteria(Column.getColumn(resultTable, columnName), inputId, QueryConstants.EQUAL);
			} else {
				crit = crit.and(new Criteria(Column.getColumn(resultTable, columnName), inputId, QueryConstants.EQUAL));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Decides from the first distinguishedName value whether a group may be collected. Without OU
	 * delegation, or with a null or zero actionId, a group passes when it lies outside the
	 * excluded OU list or inside the included list; otherwise HelpdeskUtil checks it against the
	 * delegation maps for this action and login. If reading the DN or the check throws, the group
	 * is treated as authorised.
	 */
	protected boolean isAuthorisedObject(Properties prop) {
		try {
			ArrayList DNList = (ArrayList) prop.get("distinguishedName");
			String objectDN = (String) DNList.get(0);
			boolean isAuthorized = false;
			if(!isOUDelegation || actionId == null || actionId.longValue() == 0) {
				if(!HelpdeskUtil.isExcludedGroup(objectDN, excludeGroupOUList) || HelpdeskUtil.isAuthorizedGroup(objectDN,includeGroupOUList)){
					isAuthorized = true;
				}
			}else {
				isAuthorized = HelpdeskUtil.isAuthorizedGroup(includeGroupOUList,excludeGroupOUList,ouAndExcludeMapForAction,loginId,objectDN,Boolean.valueOf(isAppendGroup));
			}
			
			return isAuthorized;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Scheduled run with no OU exclusions; both exclusion tables are passed as null.
	 */
	@Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig) {
       	this.executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }
	
	/**
	 * Scheduled entry point. Unlike start, it blocks until the Action thread finishes and then
	 * updates the generation details with status 1. Any exception is printed and the method
	 * returns.
	 */
	@Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig) {
        try {
            this.loginId = reportFilterConfig.getLoginId();
            String dnName = "";
            // isCompleted must be false before the thread starts, or the wait loop below would end
            // at once.
            isCompleted = false;
            String sidStr = "";
            String groupName  = "";
            // Counts every scheduled input, multiple-valued or not, and is the INPUT_ID fallback
            // when no stored mapping exists for the SID.
            Long i = 0l;
            String isExcludeNestedGroups = "false";
            // The generation record is created first, so generationId is set before the inputs,
            // description and queue props that carry it are built.
            this.generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
	    	authObject = new ADMPAuthObject(loginId);
        	Long scheduleId = reportFilterConfig.getScheduleId();
        	ArrayList inputList = new ArrayList();
        	String inputTableName = "ADSMReportObjectDNDetails";
        	// Loads the stored DN detail rows for this report and schedule; they are used below to
        	// look up a group's stored UNIQUE_VALUE_MAPPING by SID.
        	DataObject dataObject = ListenerUtil.getInputIdForSchedulerReportResult(reportId, scheduleId, inputTableName);
        	for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
        		i = i + 1;
        		if(admpInput.getIsMultiple()){
        			for(FcOption fcOption : admpInput.getMultipleInput()){
        				// The SID may be labelled SID_STRING or INPUT_PROPERTIES and the name NAME
        				// or INPUT_VALUE; when several options match, the last one wins.
        				if(fcOption.getLabel().equalsIgnoreCase("SID_STRING") || fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")){
        					sidStr = fcOption.getValue();
        				}
        				if(fcOption.getLabel().equalsIgnoreCase("NAME") || fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")){
        					groupName = fcOption.getValue();
        				}
        			}
        			// The DN is resolved in the domain of the first container only.
        			String distinguishedName = GroupHandler.getDN(sidStr, (String)dnDomainNameMap.get(containerList.get(0)));
        			Hashtable inputs = new Hashtable();
        			inputs.put("INPUT_NAME", groupName);
        			inputs.put("DISTINGUISHED_NAME", distinguishedName);
        			Row row = dataObject.getRow(inputTableName, new Criteria(Column.getColumn(inputTableName, "SID_STRING"), sidStr, QueryConstants.EQUAL));
        			inputs.put("REPORT_GENERATION_ID", generationId);
        			// For example, if the third input's SID has no stored row, its INPUT_ID is 3;
        			// otherwise the stored UNIQUE_VALUE_MAPPING is used.
        			if(row == null){
        				inputs.put("INPUT_ID", i);        				
        			}
        			else{
        				inputs.put("INPUT_ID", row.get("UNIQUE_VALUE_MAPPING"));
        			}			
        			inputList.add(inputs);
        		} 
        		else{	
        			// Only single-valued inputs are checked for the flag; if none carries it, the
        			// flag stays "false".
        			if(admpInput.getName().equalsIgnoreCase("isExcludeNestedGroups")) {
                        isExcludeNestedGroups = admpInput.getValue();
                    }
        		}
        	}
        	
        	  // Wraps the flag in a one-element list of a hashtable, the shape that
        	  // getDescription(Object[], Map) and Action.run read it from.
        	  Hashtable  isExcludeNestedGroupsHash = new Hashtable();
              isExcludeNestedGroupsHash.put("INPUT_PROPERTY_VALUE", isExcludeNestedGroups);   
              ArrayList  isExcludeNestedGroupsList = new ArrayList();
              isExcludeNestedGroupsList.add(isExcludeNestedGroupsHash);
           
        	
        	Map reportInputParams = new HashMap();
            reportInputParams.put("trusteesList",inputList);
            // Kept on the instance so getTrusteesList returns the scheduled inputs.
            trusteesListMap = inputList;
          
            reportInputParams.put("isExcludeNestedGroups",isExcludeNestedGroupsList);
            
            String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
    		HashMap delegatedOUMap = null;
	        // Merges the delegated OU maps of every domain into one; for duplicate keys the domain
	        // iterated last wins, and the map stays null when there is no delegation.
	        if(delegatedDomainOUMap != null && delegatedDomainOUMap.size()>0){
	        	Set<String> keySet = delegatedDomainOUMap.keySet();
	        	for(String domain : keySet){
	        		if(delegatedOUMap == null){
	        			delegatedOUMap = new HashMap();
	        		}
					if(delegatedDomainOUMap.get(domain) != null){
						delegatedOUMap.putAll((HashMap)delegatedDomainOUMap.get(domain));
					}
	        	}
	        }
            Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, delegatedOUMap);
            getDescription((new Object[] {schedulerDomains, ""}),isExcludeNestedGroups);
             		        
            String domainName = (String) dnDomainNameMap.get(containerList.get(0));
            // Only the first container's domain is checked; when it cannot be resolved, nothing is
            // queried and the generation details are not updated to status 1.
            if (domainName != null) {
                ArrayList attrList = this.runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);
                checkAttributeList(attrList);
                Action action = new Action(loginId, containerList, reportInputParams, attrList, this, excludeContainerHash, dnDomainNameMap );
                action.start();
                
				// Polls every 200 ms until Action.run sets isCompleted in its finally block; an
				// interrupted sleep is printed and polling goes on.
				while (!isCompleted) {
					try {
						Thread.sleep(200);
					} catch(Exception e){
						e.printStackTrace();
					}
				}
				ReportHandler.updateReportGenerationDetails(generationId, 1, desc,
						loginId);
	            }else {
	                 System.out.println( "Error - Selected OU has been moved in Ad manually" );
	            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	    /**
	     * Worker thread that carries out one report run, reading and writing the outer instance's
	     * shared fields; the constructor only stores its arguments.
	     */
	    public class Action extends Thread{
	        private ArrayList containerList = null;
	        private Map inputParams = null;
	        private ArrayList attributeList = null;
	        private NativeListener listener = null;
	        private Long loginId = null;
	        private Hashtable excludeContainerHash = null;
	        private Hashtable dnDomainNameMap = null;
	        
	    public Action(Long loginId, ArrayList containerList, Map inputParams, ArrayList attributeList, NativeListener li, Hashtable excludeContainerHash , Hashtable map){
	            this.loginId = loginId;
	            this.containerList = containerList;
	            this.inputParams = inputParams;
	            this.attributeList = attributeList;
	            this.listener = li;
	            this.excludeContainerHash = excludeContainerHash;
	            this.dnDomainNameMap = map;
	        }

	        /**
	         * For each input, it can first collect nested group DNs; then, for each container, it
	         * registers the queue with the input's INPUT_ID, fetches users of the collected groups
	         * in batches of 100, then any cross-forest members, and updates the queue. A failure
	         * for one input or container is recorded in errorList under its INPUT_ID, and the
	         * loops go on.
	         */
	        @Override
	        public void run() {
	        	try {
		    		guidList = new ArrayList();
		
		    		Boolean isExcludeChildOU = false;
		    		Hashtable tableProps = getQueueProps();
		            ArrayList objectIds = getObjIdList();
		            
		            // Both registrations are made once per run, before the input loop.
		            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
		            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
		            
		            ArrayList isExcludeNestedGroupsList = (ArrayList)inputParams.get("isExcludeNestedGroups"); 
		            Hashtable isExcludeNestedGroupsHash = (Hashtable)isExcludeNestedGroupsList.get(0);
		    	   	String excludeNestedGroups = (String)isExcludeNestedGroupsHash.get("INPUT_PROPERTY_VALUE");
		    	   	
		            ArrayList inputsList = (ArrayList)inputParams.get("trusteesList");
		            String domainName = (String)dnDomainNameMap.get(containerList.get(0));
		            listener.setDomainName(domainName);
		            String domainDN = DomainHandler.getDomainDNName(domainName);
		            
		            initDelegationDetails(authObject);
		            
		            for(int i=0; i<inputsList.size();i++){
		            	// groupList starts empty for every input, so the nested groups of one
		            	// input never carry over to the next.
		            	groupList = new ArrayList<String>();
		            	Hashtable inputValues = (Hashtable)inputsList.get(i);
		    	        listener.setIsExcludeChildOU(false);
		        	  	isExcludeNestedGroups = Boolean.parseBoolean(excludeNestedGroups);
		        	  	// When nested groups are included, the group query runs while addRow is in
		        	  	// collecting mode; when they are excluded, this step is skipped and only
		        	  	// the input group itself is queried below.
		        	  	if(!isExcludeNestedGroups){
			                try {
			                  doAction(domainName, loginId, domainDN, (String) inputValues.get("DISTINGUISHED_NAME"), attributeList, excludeNestedGroups,"Groups", listener);
			                } catch (LocalizedException e) {
			                    e.printStackTrace();
			                    errorMessage = e.getMessage(rb);
			                    Hashtable errors = new Hashtable();
			                    errors.put("INPUT_NAME", (String)inputValues.get("INPUT_NAME"));
			                    errors.put("ERROR_MESSAGE", errorMessage);
				                // Errors are keyed by the INPUT_ID string, the same key the filter
				                // criteria methods look them up by.
				                errorList.put(inputValues.get("INPUT_ID").toString(), errors);
				                updateErrorStatus(errors);
				            } catch (Exception e) {
				                e.printStackTrace();
				                errorMessage = e.getMessage();
				                Hashtable errors = new Hashtable();
			                    errors.put("INPUT_NAME", (String)inputValues.get("INPUT_NAME"));
			                    errors.put("ERROR_MESSAGE", errorMessage);
			                    errorList.put(inputValues.get("INPUT_ID").toString(), errors);
			                    updateErrorStatus(errors);
			                }
		        	    }
		                // From here on, addRow stores rows instead of collecting groups, for every
		                // container of this input.
		                isExcludeNestedGroups = true;
		                // The input group is appended after its nested groups, so its own direct
		                // users are fetched too.
		                groupList.add((String) inputValues.get("DISTINGUISHED_NAME"));
						for (int j = 0; j < containerList.size(); j++) {
				            try {
				                String dn = (String) containerList.get(j);		                
				                if (statusController != null) {
									statusController.setTaskObject((String) inputValues.get("INPUT_NAME"));
								}
				                // The current INPUT_ID goes into the queue props and the
				                // additional result inputs before registering, so each container's
				                // registration carries this input's id.
				                tableProps.put("inputId", (Long)inputValues.get("INPUT_ID"));
				                addlResultIps.put("INPUT_ID",(Long)inputValues.get("INPUT_ID"));
		    					addlResultIps.put("TEMP_ID", tempIdCount);
				                queue.registerForUpdation(baseTableName, generationId, tableProps);
				                isExcludeChildOU = false;
				                // Containers missing from excludeContainerHash, or a null hash,
				                // run with isExcludeChildOU false.
				                if (excludeContainerHash != null && excludeContainerHash.containsKey(dn)) {
				                    isExcludeChildOU = (Boolean) excludeContainerHash.get(dn);
				                }
				                listener.setIsExcludeChildOU(isExcludeChildOU);
				                if (!attributeList.contains("distinguishedName")) {
				                	attributeList.add("distinguishedName");
				                }
				                // Fetch members in batches of group DNs
				                int batchSize = 100;
				                // For example, 250 group DNs give the batches 0–99, 100–199 and
				                // 200–249; each call asks for "Users" with the flag passed as
				                // "true".
				                for (int k = 0; k < groupList.size(); k += batchSize) {
				                    int end = Math.min(k + batchSize, groupList.size());
				                    ArrayList<String> batchGroupList = new ArrayList<>(groupList.subList(k, end));
				                    ADHandler.GetGroupListBasedUsers(domainName, loginId, dn, batchGroupList, attributeList,"true","Users", listener);
				                }

		                        
		                        // SIDs that addRow queued during the queries are fetched from
		                        // their own domains, and the map is cleared so the next container
		                        // does not query them again.
		                        if (!crossForestObjects.isEmpty()) {
			                        Enumeration e = crossForestObjects.keys();
			                        while(e.hasMoreElements()){
			                        	String crossForestDomainName = (String) e.nextElement();
			                            ArrayList crossForestSidsList = (ArrayList)crossForestObjects.get(crossForestDomainName);
			                            ADHandler.getGroupUsersCrossForest(crossForestDomainName, loginId, crossForestSidsList, attributeList,excludeNestedGroups, listener);                        
			                        }
			                        crossForestObjects.clear();
		                        }
				            	updateQueue();  
				            } catch (LocalizedException e) {
			                    e.printStackTrace();
			                    errorMessage = e.getMessage(rb);
			                    Hashtable errors = new Hashtable();
			                    errors.put("INPUT_NAME", (String)inputValues.get("INPUT_NAME"));
			                    errors.put("ERROR_MESSAGE", errorMessage);
				                errorList.put(inputValues.get("INPUT_ID").toString(), errors);
				                updateErrorStatus(errors);
				            } catch (Exception e) {
				                e.printStackTrace();
				                errorMessage = e.getMessage();
				                Hashtable errors = new Hashtable();
			                    errors.put("INPUT_NAME", (String)inputValues.get("INPUT_NAME"));
			                    errors.put("ERROR_MESSAGE", errorMessage);
			                    errorList.put(inputValues.get("INPUT_ID").toString(), errors);
			                    updateErrorStatus(errors);
			                }
		            	}
			            // groupList is emptied at the end of each input, after all containers are
			            // done.
			            groupList.clear();
					}
	        	} finally {
			        // The counts are reset whether the loop finished or threw.
			        updatedCount = 0;
			        totalCount = 0;
			        // completedAction throws when the result registration was never made, so
			        // isCompleted is set here as well.
			        try {
			        	completedAction();
			        } finally {
			        	isCompleted = true;
			        }
	        	}
	        }
	    }
    /**
     * Builds one input hashtable per selected group id in params[key], resolving its DN in
     * selectedDomain, passes each to ListenerUtil.fillValues, and stores the list as request
     * attribute key. An exception stops the loop before the attribute is set.
     */
    @Override
    public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request){
    	try {
    		Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
    		String domain = params.getString("selectedDomain");
    		JSONObject selectedObjects = params.getJSONObject(key);
        	ArrayList valuesList = new ArrayList();
    		Iterator<String> idIter = selectedObjects.keys();
    		while(idIter.hasNext()){
    			String id = idIter.next();
    			String inputName = selectedObjects.getString(id);
    			Hashtable inputs = new Hashtable();
    			inputs.put("INPUT_NAME", inputName);
    			inputs.put("INPUT_OBJECT_ID", id);
    			inputs.put("DISTINGUISHED_NAME", GroupHandler.getDN(id, domain));
    			inputs.put("REPORT_GENERATION_ID", generationId);
    			ListenerUtil.fillValues(inputTable, reportId, inputs, generationId);
    			valuesList.add(inputs);
    		}
    		request.setAttribute(key, valuesList);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
    
    /**
     * JSON-body variant of the ReportReqParams overload that reads the filters from
     * rvcFilter.trusteeList; unlike that overload it appends every error message, so a message
     * shared by two inputs appears twice. A missing rvcFilter or trusteeList throws JSONException,
     * which is printed, and crit is returned unchanged.
     */
    @Override
	public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
		try {
			String tempTableName = getFilterTableName();
	    	JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
	    	JSONArray rvcFiltersArray = trusteeList.getJSONArray("trusteeList");
	    	String columnName = "INPUT_ID";
			if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
				String[] inputFiltervalues = new String[rvcFiltersArray.length()];
				for (int index = 0; index < rvcFiltersArray.length(); index++) {
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = (Iterator) rvcFilterObject.keys();
					while (iterator.hasNext()) {
						String inputId = (String)iterator.next();
						inputFiltervalues[index] = inputId;
						Hashtable errorValues = (Hashtable)errorList.get(inputId);
						if(errorValues!=null){
							if (errorMessage == null) {
								errorMessage = (String) errorValues.get("ERROR_MESSAGE");
							} else {
		    					errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
							}
						}
					}
				}
				if (crit == null) {
					crit = new Criteria(Column.getColumn(tempTableName, columnName), inputFiltervalues, QueryConstants.IN);
				} else {
					crit = crit.and(new Criteria(Column.getColumn(tempTableName, columnName), inputFiltervalues, QueryConstants.IN));
				}
			}
		} 	catch (JSONException jsonEx) {
			jsonEx.printStackTrace();
		}  	catch(Exception ex){
			ex.printStackTrace();
		} 
		return crit;
	}
	
    /**
     * Web entry point: it takes the login and auth object from the session, the container details
     * and the "trusteesList" attribute from the request, and the flag from the params JSON
     * (default "false"), then starts the Action thread and returns without waiting.
     */
    @Override
    public void start(ArrayList attributeList, HttpServletRequest request,HttpServletResponse response) {
        try {
        	HttpSession session = request.getSession();
        	Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        	authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            checkAttributeList(attributeList);
            HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
            ArrayList domains = (ArrayList)containerDetails.get("domains");
            Map reportInputParams = new HashMap();
            reportInputParams.put("trusteesList", request.getAttribute("trusteesList"));
            String isExcludeNestedGroup = "false";
            JSONObject params = new JSONObject(request.getParameter("params"));
            isExcludeNestedGroup = params.optString("isExcludeNestedGroups","false");
            String reportDomains = getReportDomains(domains);
            getDescription((new Object[] {reportDomains, ""}),isExcludeNestedGroup);
          
            ArrayList  isExcludeNestedGroupsList = new ArrayList();
            Hashtable  isExcludeNestedGroupsHash = new Hashtable();
            isExcludeNestedGroupsHash.put("INPUT_PROPERTY_VALUE", isExcludeNestedGroup);
            isExcludeNestedGroupsList.add(isExcludeNestedGroupsHash);    
            reportInputParams.put("isExcludeNestedGroups",isExcludeNestedGroupsList);
            statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_GROUP_MEMBERS.getValue());     	 
            String dnName = (String)dnDomainNameMap.get(containerList.get(0));
            // As in executeTask, only the first container's domain is checked before the thread is
            // started.
            if (dnName != null) {
				Action action = new Action(loginId, containerList, reportInputParams, attributeList, this, excludeContainerHash,dnDomainNameMap );
				action.start();
            } else {
                System.out.println("Error - the selected OU has been manually moved in AD");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Restricts to one input id on resultTableName, ANDed onto crit when crit is given.
     */
    @Override
    public Criteria getOutputfilterCriteria(Long inputId, ReportReqParams reqParams, Criteria crit) {
        try {
            String columnName = "INPUT_ID";
            if (crit == null) {
                crit = new Criteria(Column.getColumn(resultTableName, columnName), inputId, QueryConstants.EQUAL);
            } else {
			    crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputId, QueryConstants.EQUAL));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return crit;
    }
    
    /**
     * Handles each row in one of three ways: a foreign security principal is queued for its
     * forest; while isExcludeNestedGroups is false, the row only adds group DNs to groupList;
     * otherwise the row is counted in tempIdCount and passed to the parent class.
     */
    @Override
    public void addRow(Properties prop) {
		if(prop.get("OTHER_DOMAIN_DN") != null && prop.get("FOREIGN_SECURITY_PRINCIPAL") != null){
			String otherDN = (String) prop.get("OTHER_DOMAIN_DN");
			// The SID is taken as the name part of OTHER_DOMAIN_DN and mapped to a configured
			// domain.
			String sid = StrUtil.getNameFromDN(otherDN);
			String crossForestDomainName = DomainInfoCache.getInstance().getDomainNameForSid(sid);

            if(crossForestDomainName != null){
            	ArrayList al = (ArrayList)crossForestObjects.get(crossForestDomainName);
            	if(al == null){
                al = new ArrayList();
                crossForestObjects.put(crossForestDomainName,al);
            	}
	            // Each SID is listed once per domain, so a repeated member is queried only once.
	            if(!al.contains(sid)){
		                al.add(sid);
		            }
            }else {
                // Members from a domain that is not configured are logged and dropped.
                reportLogger.log(Level.INFO,"the domain corresponding to the SID is not configured");
            }
			return;
		}
		
		if(!isExcludeNestedGroups){
			if(prop.get("distinguishedName") != null) {
				ArrayList<String> groupDN = (ArrayList<String>) prop.get("distinguishedName");
				for (String grp : groupDN) {
					// A DN already in groupList is skipped, and an unauthorised group is never
					// added, so its users are not fetched.
					if(!groupList.contains(grp)) {
						if(isAuthorisedObject(prop)) {
							groupList.add(grp);
						}
					}
				}
			}
			return;
		}else{
			// tempIdCount grows by one for each row passed to super.addRow and is not reset in
			// this class.
			tempIdCount.incrementAndGet();
			super.addRow(prop);
		}
	}
 }
