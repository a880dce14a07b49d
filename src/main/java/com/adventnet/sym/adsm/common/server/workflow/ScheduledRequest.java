/*
 * Holds the settings of one scheduled automation and the state of one run of it, and implements
 * AutoRequestInterface. Each loading constructor fills the object from the database. The (id,
 * isDetailed) form reads the ADSMScheduledRequests row and, when detailed, that schedule's action
 * details, containers and report mappings. The (automationId, schedulerId, rb) form reads the
 * ADSMAutomation row with its sub-category and its request action or policy mapping, then the
 * scheduler's containers and report mappings. Callers then read settings through getters, set
 * run-time state such as object lists, CSV properties and error summaries, and gather error codes
 * with addErrorCode and setErrorCodeValues before updateErrorCode writes them as status rows.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.AutomationPolicy;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* Scheduled automation request: loads the automation or scheduler summary, its request action
* details, containers and report mappings, and records error codes for the raised request.
* The action details list holds one HashMap per request action, each with its action inputs.
**/

public class ScheduledRequest implements AutoRequestInterface{

	/**
	 * Both ids start at 0 rather than null, so unboxing them before a constructor or setter runs
	 * does not throw.
	 */
	private Long automationId 					= 0l;
	private Long dataSourceHistoryId 			= 0l;
	/**
	 * Maps a row index to a unique id; it stays null until setIndexVsUniqueId is called.
	 */
	private Hashtable <Integer, Long> indexVsUniqueId;

	public Long getAutomationId() {
		return automationId;
	}

	public Long getDataSourceHistoryId() {
		return dataSourceHistoryId;
	}

	public void setDataSourceHistoryId(Long dataSourceHistoryId) {
		this.dataSourceHistoryId = dataSourceHistoryId;
	}

	public void setAutomationId(Long automationId) {
		this.automationId = automationId;
	}

	/**
	 * Filled by the three-argument constructor, or copied from automationId in the detailed init
	 * path. It selects containers, exclusions and report mappings, and isCreateTask returns true
	 * for -1 once a create task is available.
	 */
	private Long schedulerId 					= 0l;
	private String automationName 				= "";
	private Long createdBy 						= 0l;
	private String csvFileLocation				= "";
	private String dataSourceType         		= "csv"; // or "db"
 
	//Config for integ Advc criterias
	private Long configID						= 0l;

	//advanced Criteria ID for multiple integrations criteria
	private Long integAdvncCriteriaId           = 0l;

	//Layout Identification
	private Long layoutId = 0L;

	private String description 					= "";
	private String subject						= "";
	private String domainName					= "";
	private boolean isAutoExecution 		    = false;
	private Integer excludeObjectsAutomationCount = 0;
	private boolean isPolicyBasedAutomation     = false;
	private boolean isMultipleInput         	= false;


	private ArrayList containerList 			= new ArrayList(); /* No I18N */
	/**
	 * Each entry is a Hashtable with report_id, unique_id and report_filter_config, appended by
	 * setReportDetails in SCHEDULE_PRIORITY order.
	 */
	private ArrayList reportIDS 				= new ArrayList();/* No I18N */
	/**
	 * Request action ids of the mapped policy, filled only on the policy-based path of
	 * setAutomationSummary or through the setter.
	 */
	private ArrayList policyRequestActionIDS    = new ArrayList();/* No I18N */
	private Integer category 					= 1;
	private String timeSummary 					= "";
	private boolean isAppendedData_csv          = true;
	private Long automationDataSyncOption       = 0l;	
	/**
	 * Starts at -1; isCreateTask matches it against ADSMReqMonitorTask.CREATION_TIME, so callers
	 * set it before that check.
	 */
	private Long initialTimeForRegenerateReport = -1l;
	private boolean isNotificationEnabled       = false;


	//---------------------------------------- Request Actions values ------------------------------
	private String integSyncType              	= AutomationConstants.GET_RETRIEVED;
	/**
	 * Each HashMap describes one request action; the code reads its MultipleInputs list of
	 * AdmpInput and, in init, its category, subCategory and RequestAction keys. Only the first
	 * entry is ever read here.
	 */
	private ArrayList<HashMap> actionDetailsList= new ArrayList<HashMap>();
	/**
	 * Holds a request action id, or on the policy-based path the AUTO_POLICY_ID of the mapped
	 * policy; isCreateTask compares it with action ids only when the automation is not
	 * policy-based.
	 */
	private Long requestAction 					= 0l;
	private Long requestActionDetailsId 		= 0l;
	private Integer subCategory 				= 0;
	private Long mgmtPolicyId 					= null;
	/**
	 * No method here assigns it, so getMgmtPolicyName returns this default.
	 */
	private String mgmtPolicyName 				= "DefaultPolicyName";
	/**
	 * Built from mgmtPolicyId with the resource bundle; isCreateTask dereferences it on the
	 * policy-based path, so it must be set before that call.
	 */
	private AutomationPolicy mgmtPolicy 		= null;	
	private Long autoRequestId 					= null;
	private ArrayList objectIdList 				= null;
	private ArrayList guidList 					= null;
	private Long userCreationId 				= null;
	/**
	 * Error codes as Integer values; updateErrorCode casts each element to Integer, so a list
	 * passed to setErrorCodeList must hold Integers.
	 */
	private ArrayList errorCodeList             = new ArrayList(); 
	/**
	 * Extra values per error code, keyed by the code's decimal string, e.g. code 12 is stored
	 * under "12", which is how updateErrorCode finds them from errorCodeList.
	 */
	private HashMap<String,HashMap> errorCodeValues = new HashMap<String,HashMap>(); 
	private JSONObject objectsErrorDetailJSON 	= null;
	private Object startTime                                                      ;
	private Object finishTime                                                     ;
	private Object status                                       = "";

	public Long getUserCreationId() {
		return userCreationId;
	}

	public void setUserCreationId(Long userCreationId) {
		this.userCreationId = userCreationId;
	}
	//---- Properties for details -----------///
	public AdventNetResourceBundle rb 			= null;
	/**
	 * Construction time in epoch milliseconds; the no-argument constructor leaves it null.
	 */
	public Long starttime;
	private ArrayList exclContainerList;
	private Boolean isExclChildOU                               = false;
	private Boolean customScheduler = false;
	//For error Messages
	private JSONObject errorsummary             = new JSONObject();
	private Boolean isDataImported              = false;
	private Boolean isCSVDirectory   = false;
	private HashMap<String, Object> csvProps = new HashMap<String, Object>();
	public String currentProcessingFileName	 = null;

	public Hashtable modifyAttributeNameList = new Hashtable();

	private ADMPAuthObject authObject 	= null;

	public DataObject getUnMappedADObj() {
		return unMappedADObj;
	}

	public void setUnMappedADObj(DataObject unMappedADObj) {
		this.unMappedADObj = unMappedADObj;
	}

	private DataObject unMappedADObj	 = null;

	public ScheduledRequest() {

	}

	/**
	 * Loads a schedule by its id. starttime is stamped after init, so it excludes loading time.
	 * The auth object is built whenever OU-based delegation is on, even if createdBy is still 0
	 * because no row matched.
	 */
	public ScheduledRequest(final Long roboId, Boolean isDetailed) {
		this.automationId = roboId;
		init(isDetailed);
		this.starttime = System.currentTimeMillis();
		if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
			this.authObject = new ADMPAuthObject(this.createdBy);
		}
	}

	/**
	 * Order matters: rb is stored before setAutomationSummary because a policy-based automation
	 * builds its AutomationPolicy from rb, and setReportDetails runs last because each
	 * ReportFilterConfig needs rb, the subCategory read by the summary and the schedulerId. The
	 * auth object is created only when delegation is on and a creator was loaded.
	 */
	public ScheduledRequest(final Long scheduledAutomationId, final Long schId, AdventNetResourceBundle rb) {
		this.automationId = scheduledAutomationId;
		this.schedulerId = schId; 
		this.rb=rb;
		this.starttime = System.currentTimeMillis();
		setAutomationSummary();
		this.actionDetailsList = ScheduledMgmtUtil.getMgmtAutomationActionDetails(this.automationId);
		this.containerList = SchedulerUtil.getSchedulerContainers(this.schedulerId);
		this.exclContainerList = SchedulerUtil.getSchedulerExcludedContainers(this.schedulerId);
		this.isExclChildOU = SchedulerUtil.getSchedulerExcludeChildContainers(this.schedulerId);
		setReportDetails();
		if(!this.createdBy.equals(0l) && Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
			this.authObject = new ADMPAuthObject(this.createdBy);
		}
	}

	public ADMPAuthObject getAuthObject() {
		return authObject;
	}

	public Long getSchedulerId(){
		return this.schedulerId;
	}

	public boolean isPolicyBasedAutomation(){
		return this.isPolicyBasedAutomation;
	}

	public void initForAutoReqDetailedHistoryView(Long autoReqId){

	}

	/**
	 * This Logic is Meant for Single Action Invocation.
	 * @return HashMap which should have Action Input Name as Keys and Action Input Values as Values 
	 * e.g. if action is Create new group, Then The Keys should be 'Group Name', 'Group Scope', 'Group Type' and so
	 * on based on the Action Invoked
	 * For multiple inputs, the option list is put under "multiInputValuesList".
	 */
	public HashMap getActionInputs(){
		HashMap actionInputs = new HashMap();
		// Only the first action is read; an empty list yields an empty map. Its MultipleInputs
		// list must be present, since the loop calls size on it.
		if(!this.actionDetailsList.isEmpty()){
			HashMap actionDetails = this.actionDetailsList.get(0);
			ArrayList<AdmpInput> actionInputList = (ArrayList<AdmpInput>)actionDetails.get("MultipleInputs");
			for(int i=0; i<actionInputList.size(); i++){
				AdmpInput admpInput = actionInputList.get(i);
				String variable = admpInput.getName();
				String value = admpInput.getValue();
				// The details id is bookkeeping, not a user input, so it is left out of the map.
				if(!variable.equals("AUTO_REQACTION_DETAILS_ID")){
					// isMultipleInput is overwritten for each input, so after the loop it reflects
					// the last included input. All multiple inputs share one key, so a later list
					// replaces an earlier one; e.g. Group Name=Sales followed by a multiple
					// Members input gives {Group Name=Sales, multiInputValuesList=[Members
					// options]}.
					this.isMultipleInput = admpInput.getIsMultiple();
					if(isMultipleInput){
						ArrayList<FcOption> inputList = admpInput.getMultipleInput();
						actionInputs.put("multiInputValuesList", inputList);
					}
					else
						actionInputs.put(variable, value);
				}
			}
		}
		return actionInputs;
	}

	public boolean isMultipleInput(){
		return this.isMultipleInput;
	}

	/**
	 * Reads the schedule summary; then, only when detailed and at least one action exists, takes
	 * category, subCategory and request action from the first action and loads containers and
	 * reports. Any exception is printed and swallowed, leaving fields as far as they were loaded.
	 */
	private void init(Boolean isDetailed){
		try{
			setRoboSummary();
			if(isDetailed){
				this.actionDetailsList = ScheduledMgmtUtil.getMgmtAutomationActionDetails(this.automationId);
				if(!this.actionDetailsList.isEmpty()){
					HashMap actionDetails = this.actionDetailsList.get(0);
					this.category = (Integer)actionDetails.get("category");
					this.subCategory = (Integer)actionDetails.get("subCategory");
					this.requestAction = (Long)actionDetails.get("RequestAction");
					// In this path the automation id is the schedule id, so it also serves as the
					// scheduler id for containers, exclusions and report mappings.
					this.schedulerId = this.automationId;
					this.containerList = SchedulerUtil.getSchedulerContainers(this.automationId);
					this.exclContainerList = SchedulerUtil.getSchedulerExcludedContainers(this.schedulerId);
					this.isExclChildOU = SchedulerUtil.getSchedulerExcludeChildContainers(this.schedulerId);
					setReportDetails();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Copies name, creator, domain, description, subject and time summary from the first
	 * ADSMScheduledRequests row whose SCHEDULE_ID matches automationId; when none matches, the
	 * defaults stay. Database errors are printed, not rethrown.
	 */
	private void setRoboSummary(){
		try {
			Column col = Column.getColumn("ADSMScheduledRequests", "SCHEDULE_ID");/* No I18N */
			Criteria crit = new Criteria(col, this.automationId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMScheduledRequests", crit);/* No I18N */
			if(!dataObj.isEmpty()){
				Row r = dataObj.getRow("ADSMScheduledRequests");/* No I18N */
				this.automationName = (String)r.get("SCHEDULER_NAME");/* No I18N */
				this.createdBy = (Long)r.get("CREATED_BY");/* No I18N */
				this.domainName = (String)r.get("DOMAIN_NAME");/* No I18N */
				this.description = (String)r.get("DESCRIPTION");/* No I18N */
				this.subject = (String)r.get("SUBJECT");/* No I18N */
				this.timeSummary = (String)r.get("TIME_SUMMARY");/* No I18N */
			}

		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the ADSMAutomation row joined to ADSMRequestSubCategory through OBJECT_TYPE =
	 * SUB_CATEGORY, so category comes from the sub-category table while subCategory is the
	 * automation's OBJECT_TYPE. Boolean columns are unboxed into primitive fields, so those
	 * columns must be non-null.
	 */
	private void setAutomationSummary(){
		try {
			Column col = Column.getColumn("ADSMAutomation", "AUTOMATION_ID");/* No I18N */
			Criteria crit = new Criteria(col, this.automationId, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));/* No I18N */
			query.addSelectColumn(Column.getColumn(null, "*"));/* No I18N */
			query.addJoin(new Join("ADSMAutomation","ADSMRequestSubCategory", new String[]{"OBJECT_TYPE"},new String[]{"SUB_CATEGORY"}, 2));/* No I18N */
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			DataObject reqActionDO = null;
			if(!dataObj.isEmpty()){
				Row r = dataObj.getRow("ADSMAutomation");/* No I18N */
				this.automationName = (String)r.get("AUTOMATION_NAME");/* No I18N */
				this.createdBy = (Long)r.get("CREATED_BY");/* No I18N */
				this.domainName = (String)r.get("DOMAIN_NAME");/* No I18N */
				this.subCategory = (Integer)r.get("OBJECT_TYPE");/* No I18N */
				this.csvFileLocation = (String)r.get("CSV_LOCATION");/* No I18N */
				this.description = (String)r.get("DESCRIPTION");/* No I18N */
				this.subject = (String)r.get("SUBJECT");/* No I18N */
				this.timeSummary = (String)r.get("TIME_SUMMARY");/* No I18N */
				this.customScheduler = (Boolean)r.get("CUSTOM_SCHEDULER");/* No I18N */
				this.isAutoExecution = (Boolean)r.get("AUTOMATIC_EXECUTION_ENABLED");/* No I18N */
				this.isPolicyBasedAutomation = (Boolean)r.get("IS_POLICYBASED_AUTOMATION");/* No I18N */
				this.isAppendedData_csv = (Boolean) r.get("APPENDED_CSV_DATA");/* No I18N */
				this.isNotificationEnabled = (Boolean)r.get("IS_NOTIFY_ENABLED");/* No I18N */				
				this.excludeObjectsAutomationCount = (Integer)r.get("EXCLUDE_OBJECTS");/* No I18N */
				this.automationDataSyncOption = (Long)r.get("SYNC_OPTION");/* No I18N */ 

				Row categoryRow = dataObj.getRow("ADSMRequestSubCategory");/* No I18N */
				this.category = (Integer)categoryRow.get("CATEGORY");/* No I18N */

				// A plain automation reads its request action and details id from the first
				// ADSMAutomationRequestActions row.
				if(!isPolicyBasedAutomation){
					crit = new Criteria(Column.getColumn("ADSMAutomationRequestActions", "AUTOMATION_ID"), this.automationId, 0);
					reqActionDO = CommonUtil.getPersistence().get("ADSMAutomationRequestActions", crit);/* No I18N */
					Row row = reqActionDO.getRow("ADSMAutomationRequestActions");/* No I18N */
					this.requestAction = (Long)row.get("REQUEST_ACTION");/* No I18N */
					this.requestActionDetailsId = (Long)row.get("AUTO_REQACTION_DETAILS_ID");/* No I18N */
				}
				else{
					// A policy-based automation reuses requestAction to hold the mapped policy id,
					// which also becomes mgmtPolicyId; the policy's request action ids are loaded
					// and the AutomationPolicy is built with rb, which must already be set.
					crit = new Criteria(Column.getColumn("ADSMAutomationPolicyMapping", "AUTOMATION_ID"), this.automationId, 0);
					reqActionDO = CommonUtil.getPersistence().get("ADSMAutomationPolicyMapping", crit);/* No I18N */
					Row row = reqActionDO.getRow("ADSMAutomationPolicyMapping");/* No I18N */
					this.requestAction = (Long)row.get("AUTO_POLICY_ID");/* No I18N */
					this.policyRequestActionIDS = AutomationUtil.getRequestActionsForAutoPolicy(this.requestAction);
					this.mgmtPolicyId = this.requestAction;
					this.mgmtPolicy = new AutomationPolicy(this.mgmtPolicyId ,rb);
				}
			}			
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	public String getCsvFileLocation() {
		return csvFileLocation;
	}

	public void setPolicyBasedAutomation(boolean isPolicyBasedAutomation){
		this.isPolicyBasedAutomation = isPolicyBasedAutomation;
	}

	/**
	 * Fills data source settings from the first action's Policy input, but only when no CSV
	 * location is set and an action exists; otherwise the source is forced to csv. Labels are
	 * compared ignoring case: dataSourceType is copied as is, while dbConfigId and
	 * integAdvncCriteriaId go through Long.parseLong, which throws NumberFormatException on a
	 * non-numeric value. Other labels are ignored.
	 */
	public void setPolicyBasedAutomationDetails(){
		if(this.csvFileLocation.equalsIgnoreCase("") && !this.actionDetailsList.isEmpty()){
			HashMap details = this.actionDetailsList.get(0);
			for(AdmpInput admpInput:(ArrayList<AdmpInput>)details.get("MultipleInputs")){
				if(admpInput.getName().equalsIgnoreCase("Policy")){
					ArrayList<FcOption> multiInputDetails = admpInput.getMultipleInput();
					for(FcOption fcOption:multiInputDetails){
						if(fcOption.getLabel().equalsIgnoreCase("dataSourceType"))
							this.dataSourceType = fcOption.getValue();
						else if(fcOption.getLabel().equalsIgnoreCase("dbConfigId"))
							this.configID = Long.parseLong(fcOption.getValue());
						else if(fcOption.getLabel().equalsIgnoreCase("integAdvncCriteriaId"))
							this.integAdvncCriteriaId = Long.parseLong(fcOption.getValue());
					}
				}
			}
		}
		else{
			this.dataSourceType = "csv";
		}
	}

	public boolean isAutoExecution() {
		return isAutoExecution;
	}

	public Integer getExcludeObjectsAutomationCount() {
		return excludeObjectsAutomationCount;
	}

	/**
	 * Appends one Hashtable per ADSMScheduleReportsMapping row of schedulerId, sorted by
	 * SCHEDULE_PRIORITY ascending, holding the report id, its SCHEDULER_VALUES_MAPPING as
	 * unique_id and an initialised ReportFilterConfig. The list is not cleared first, so a second
	 * call adds the rows again. Hashtable rejects null values, so a null REPORT_ID or mapping
	 * throws NullPointerException, which neither catch handles.
	 */
	private void setReportDetails(){
		try {
			Column col = Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID");/* No I18N */
			Criteria criteria = new Criteria(col, this.schedulerId, 0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMScheduleReportsMapping"));/* No I18N */
			query.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "*"));/* No I18N */
			query.addSortColumn(new SortColumn("ADSMScheduleReportsMapping","SCHEDULE_PRIORITY",true));/* No I18N */
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("ADSMScheduleReportsMapping");/* No I18N */
			while(it.hasNext()){
				Hashtable inputs = new Hashtable();
				Row r = (Row)it.next();/*No I18N*/
				Integer report_id = (Integer)r.get("REPORT_ID");/*No I18N*/
				Long unique_id = (Long)r.get("SCHEDULER_VALUES_MAPPING");/* No I18N */
				inputs.put("report_id", report_id);/*No I18N*/
				inputs.put("unique_id", unique_id);/*No I18N*/
				ReportFilterConfig reportFilterConfig = new ReportFilterConfig();
				reportFilterConfig.setRb(rb);
				// The filter config uses the current subCategory and schedulerId, so both must be
				// loaded before this method runs.
				reportFilterConfig.init(report_id, getSubCategory(), getSchedulerId());
				inputs.put("report_filter_config", reportFilterConfig);
				reportIDS.add(inputs);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	public void addAutomationRequestHistoryRow(DataObject dataObject){

	}

	public Long getRoboId() {
		return this.automationId;
	}

	public String getRoboName() {
		return this.automationName;
	}

	public Long getCreatedBy() {
		return this.createdBy;
	}

	public String getDescription() {
		return this.description;
	}

	public String getSubject() {
		return this.subject;
	}

	public String getTimeSummary() {
		return this.timeSummary;
	}

	public ArrayList getContainerList() {
		return this.containerList;
	}

	public ArrayList getExcludedContainerList() {
		return this.exclContainerList;
	}


	public Boolean getExcludeChildContainer(){
		return this.isExclChildOU;
	}

	public String getDomainName() {
		return this.domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public ArrayList getReportIDS() {
		return this.reportIDS;
	}

	/**
	 * Included containers are keyed by the domain's default naming context, while the two
	 * exclusion maps below use the plain domain name; callers must look each up with its matching
	 * key.
	 */
	public Hashtable getDomainOUList() {
		Hashtable domainOUList = new Hashtable();
		domainOUList.put(DomainUtil.getDefaultNamingContext(this.domainName), this.containerList);
		return domainOUList;
	}

	public Hashtable getDomainExcludeOUList() {
		Hashtable domainOUList = new Hashtable();
		domainOUList.put(this.domainName, this.exclContainerList);
		return domainOUList;
	}

	public Hashtable getDomainExcludeChildOUList() {
		Hashtable domainOUList = new Hashtable();
		domainOUList.put(this.domainName, this.isExclChildOU);
		return domainOUList;
	}

	public ArrayList<HashMap> getActionDetailsList() {
		return this.actionDetailsList;
	}

	public Integer getCategory() {
		return this.category;
	}

	public Integer getSubCategory() {
		return this.subCategory;
	}

	public String getDataSourceType() {
		return this.dataSourceType;
	}

	public void setDataSourceType(String dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	public Long getConfigID() {
		return this.configID;
	}

	public void setConfigID(Long configID) {
		this.configID = configID;
	}

	public Long getRequestAction() {
		return this.requestAction;
	}

	public void setRequestAction(Long requestAction) {
		this.requestAction = requestAction;
	}

	public String getIntegSyncType(){
		return this.integSyncType;
	}

	public void setIntegSyncType(String integDataRetrievalType){
		this.integSyncType = integDataRetrievalType;
	}

	public Long getRequestActionDetailsId() {
		return this.requestActionDetailsId;
	}

	public void setRequestActionDetailsId(Long requestActionDetailsId) {
		this.requestActionDetailsId = requestActionDetailsId;
	}
	
	public AutomationPolicy getMgmtPolicy(){
		return this.mgmtPolicy;
	}

	public Long getMgmtPolicyId(){
		return this.mgmtPolicyId;
	}

	public String getMgmtPolicyName(){
		return this.mgmtPolicyName;
	}

	/**
	 * Rebuilds the policy from the given id with the current rb; mgmtPolicyId itself is left
	 * unchanged.
	 */
	public void setMgmtPolicy(Long mgmtPolicyId){
		this.mgmtPolicy = new AutomationPolicy(mgmtPolicyId ,rb);
	}

	public void setAutoRequestId(Long autoRequestId){
		this.autoRequestId = autoRequestId;
	}

	public Long getAutoRequestId(){
		return this.autoRequestId;
	}

	public void setGUIDList(ArrayList selectedSIDsList) {
		this.guidList=selectedSIDsList;
	}

	public ArrayList getGUIDList(){
		return guidList;
	}

	public void setObjectIdList(ArrayList objectIdList) {
		this.objectIdList=objectIdList;
	}

	public ArrayList getObjectIdList(){
		return objectIdList;
	}

	public Long getInitialTimeForRegenerateReport(){
		return this.initialTimeForRegenerateReport;
	}

	public void setInitialTimeForRegenerateReport(Long time){
		this.initialTimeForRegenerateReport = time;
	}

	public Long getIntegAdvncCriteriaId(){
		return this.integAdvncCriteriaId;
	}

	public void setIntegAdvncCriteriaId(Long integAdvncCriteriaId){
		this.integAdvncCriteriaId = integAdvncCriteriaId;
	}

	public AdventNetResourceBundle getRb() {
		return this.rb;
	}

	public void setRb(AdventNetResourceBundle rb) {
		this.rb=rb;
	}

	public Boolean isCustomScheduler(){
		return customScheduler;
	}

	public boolean isAppendedData_csv(){
		return this.isAppendedData_csv;
	}

	public Long getAutomationDataSyncOption(){
		return this.automationDataSyncOption;
	}

	public ArrayList getErrorCodeList(){
		return this.errorCodeList;
	}

	public void setErrorCodeList(ArrayList errorCodeList){
		this.errorCodeList = errorCodeList;
	} 

	public void setObjectsErrorDetailJSON(JSONObject objectsErrorDetailJSON){
		this.objectsErrorDetailJSON = objectsErrorDetailJSON;
	}

	public JSONObject getObjectsErrorDetailJSON(){
		return this.objectsErrorDetailJSON;
	}

	/**
	 * Merges values for one error code. Stored values are copied into the new map, so on a shared
	 * key the earlier value wins: with {file=a.csv} stored and {file=b.csv, row=3} passed,
	 * {file=a.csv, row=3} is kept. The caller's map is modified and stored, not copied.
	 */
	public void setErrorCodeValues(int err, HashMap errorValues){
		if(this.errorCodeValues.get(String.valueOf(err)) != null){
			HashMap errMap = this.errorCodeValues.get(String.valueOf(err));
			errorValues.putAll(errMap);
		}
		this.errorCodeValues.put(String.valueOf(err), errorValues);
	}

	public HashMap getErrorCodeValues(){
		return this.errorCodeValues;
	}
	public void addErrorCode(int errorCode){
		errorCodeList.add(errorCode);
	}

	/**
	 * Writes the collected errors as ADSMAutoRequestStatus rows for autoReqId in one add call; any
	 * failure is printed and not rethrown.
	 */
	public void updateErrorCode(Long autoReqId){

		try{
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row r;
			Object uniqueId = null;
			// With no codes collected, one row with the default error message code is written, so
			// the request still gets a status row.
			if(errorCodeList.isEmpty()){
				r = new Row("ADSMAutoRequestStatus");
				r.set("AUTO_RAISED_ID",autoReqId);
				r.set("ERROR_CODE", Integer.valueOf(AutomationConstants.DEFULAT_ERROR_MESSAGE)); 
				dataObj.addRow(r);
			}
			else{  
				for(int i=0;i<errorCodeList.size();i++){ 
					r = new Row("ADSMAutoRequestStatus");
					r.set("AUTO_RAISED_ID",autoReqId);
					r.set("ERROR_CODE",(Integer)errorCodeList.get(i));
					// Values are found under the code's decimal string, matching the keys written
					// by setErrorCodeValues; codes without values get no ERROR_VALUES.
					HashMap errorValuesMap = this.errorCodeValues.get(String.valueOf(errorCodeList.get(i)));
					if(errorValuesMap != null){
						Iterator it = errorValuesMap.entrySet().iterator();
						JSONObject valueObject = new JSONObject();
						while (it.hasNext()) {
							Map.Entry entry= (Map.Entry) it.next();
							valueObject.put((String)entry.getKey(), entry.getValue());
						}
						r.set("ERROR_VALUES",valueObject.toString());
					}
					
					// For a CSV error or duplicate headers, the status row's UNIQUE_ID is kept so
					// the detail rows below can point at it; if several such codes occur, the last
					// one's row is used.
					if(((Integer)errorCodeList.get(i)).intValue() == AutomationConstants.CSV_ERROR_OCCURRED || ((Integer)errorCodeList.get(i)).intValue() == AutomationConstants.DUPLICATE_HEADERS){
						uniqueId = r.get("UNIQUE_ID");
					}
					dataObj.addRow(r);	
				} 
			}
			
			// Each errorsummary entry becomes a detail row linking the external unique id and its
			// message to that status row; without a CSV or duplicate-header code, errorsummary is
			// not written.
			if(uniqueId != null) {
				Iterator<String> keys = errorsummary.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					Object value = errorsummary.get(key);
					r = new Row("ADSMAutoRequestStatusErrorDetails");
					r.set("STATUS_ID", uniqueId);
					r.set("EXTERNAL_UNIQUE_ID", key);
					r.set("ERROR_MESSAGE", value);
				
					dataObj.addRow(r);
				}
			}

			CommonUtil.getPersistence().add(dataObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public ArrayList getPolicyRequestActionIDS(){
		return this.policyRequestActionIDS;
	}

	public void setPolicyRequestActionIDS(ArrayList policyRequestActionIDS){
		this.policyRequestActionIDS = policyRequestActionIDS;
	}

	public boolean isNotificationEnabled(){
		return this.isNotificationEnabled;
	}
 
	/**
	 * Serialises each input of the first action except the details id to JSON in list order; an
	 * empty action list gives an empty array. Like getActionInputs, it leaves isMultipleInput set
	 * from the last included input.
	 */
	public JSONArray getActionInputDetails(){
		JSONArray actionInputs = new JSONArray();
		if(!this.actionDetailsList.isEmpty()){
			HashMap actionDetails = this.actionDetailsList.get(0);
			ArrayList<AdmpInput> actionInputList = (ArrayList<AdmpInput>)actionDetails.get("MultipleInputs");
			for(int i=0; i<actionInputList.size(); i++){
				AdmpInput admpInput = actionInputList.get(i);
				String variable = admpInput.getName();
				admpInput.getValue();
				if(!variable.equals("AUTO_REQACTION_DETAILS_ID")){
					this.isMultipleInput = admpInput.getIsMultiple();
					actionInputs.put(admpInput.serializeToJsonObject());
				}
			}
		}
		return actionInputs;
	}

	/**
	* Map to maintain unique id vs row index
	* @param indexVsUniqueId
	*/
	public void setIndexVsUniqueId(Hashtable<Integer, Long> indexVsUniqueId){
		this.indexVsUniqueId = indexVsUniqueId;
	}
    
	/**
	* Index Vs Unique Id
	* @return indexVsUniqueId
	*/
	public Hashtable<Integer, Long> getIndexVsUniqueId(){
		
		return indexVsUniqueId;
	}


    public void setIsDataImported(Boolean value){
		this.isDataImported = value;
	}

	public Boolean isDataImported(){
		return this.isDataImported;
	}
	
	public void setCSVProp(String key, Object value){
		csvProps.put(key, value);
	}
	
	/**
	 * Returns null for an absent key, and also for a key stored with a null value.
	 */
	public Object getCSVProps(String key){
		if(csvProps.containsKey(key)) return csvProps.get(key);
		return null;
	}
	
	public void setIsCSVDirectory(Boolean value) {
		this.isCSVDirectory = value;
	}
	
	public Boolean isCSVDirectory() {
		return this.isCSVDirectory;
	}
	 public void setCurrentProcessingFileName(String fileName ) {
				this.currentProcessingFileName = fileName ;
		}
public void setmodifyAttributeNameList(Hashtable modifyAttributeNameList) {
				this.modifyAttributeNameList = modifyAttributeNameList;
		}
		public Hashtable getmodifyAttributeNameList() { 
				return this.modifyAttributeNameList;
		}

		/**
		 * Policy-based: only when the policy can create a user, contact or group task is
		 * ADSMReqMonitorTask queried for a task created at initialTimeForRegenerateReport; no
		 * match, or a schedulerId of -1, gives true, a match or a query error gives false, and a
		 * policy with none of those tasks gives false. Otherwise the result is true only for the
		 * create contact, group or user action ids.
		 */
		public boolean isCreateTask(){
				if(isPolicyBasedAutomation){
						if(mgmtPolicy.isCreateUserTaskAvailable() || mgmtPolicy.isCreateContactTaskAvailable() || mgmtPolicy.isCreateGroupTaskAvailable()){
								SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));											/* No I18N */
								Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask","CREATION_TIME"), this.initialTimeForRegenerateReport, 0); /*No I18N*/
								query.setCriteria(criteria);
								query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask","REQ_MONITOR_TASK_ID"));											  
								try{
										DataObject dataObject = CommonUtil.getPersistence().get(query);										
										if(dataObject.isEmpty() || this.schedulerId.longValue() == -1){
												return true;
										}
										else{
												return false;
										}
								}catch(Exception e){
										e.printStackTrace();
										return false;
								}
						}
				}	
				else{
						if(this.requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)==0 || this.requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID)==0 || this.requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)==0){
								return true;
						}
				}
				return false;
		}
		/**
		 * Replaces the external-id to message map that updateErrorCode writes as detail rows.
		 */
		public void setErrorsummary(JSONObject errorsummary){
				this.errorsummary = errorsummary;
		}
		
		/**
		 * Returns this object itself for the interface, so changes made through the result affect
		 * this request.
		 */
		@Override
		public ScheduledRequest getScheduledRequest() {
			return this;
		}
		
		public void setLayoutId(Long layoutId){
			this.layoutId = layoutId;
		}
		
		public Long getLayoutId(){
			return this.layoutId; 
		}
}
